/*
 * A timeline of timed cues: samples are added, then segments, next positions and sync positions
 * are looked up by time, and old entries are removed.
 */
package cues

import collection.ImmutableList
import subtitle.TimedCues

/**
 * A timeline of cues, sorted by start time.
 */
interface CueResolver {
    fun addSample(timedCues: TimedCues, l: Long): Boolean
    fun getSegmentAt(l: Long): ImmutableList?
    fun getNextPosition(l: Long): Long
    fun getSyncPosition(l: Long): Long
    fun removeBefore(l: Long)
    fun clear()
}
