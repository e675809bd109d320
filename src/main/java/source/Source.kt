/*
 * A SequenceableLoader counts as prepared once its track group array is assigned, and
 * assertIsPrepared throws IllegalStateException before then. TrackGroupArray is a fixed array read
 * by index, and its entries may be null.
 */
package source

import common.TrackGroup

/**
 * Loads one part of a period; its track groups are known once it is prepared.
 */
class SequenceableLoader {
    lateinit var trackGroupArray: TrackGroupArray

    fun assertIsPrepared() {
        check(::trackGroupArray.isInitialized) { "Not prepared" }
    }
}

class TrackGroupArray(private val array: Array<TrackGroup?>) {
    val length: Int
        get() = array.size

    fun get(i: Int) = array[i]
}

interface SequenceableLoaderCallback {
    fun onStateChanged(loader: SequenceableLoader?)
}

interface OutputListener {
    fun scheduleUpdate()
}
