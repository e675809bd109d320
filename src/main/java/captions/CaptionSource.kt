/*
 * Counts caption tracks from -1 and gives the current index as a string. prepare throws
 * IllegalStateException until advance has run once.
 */
package captions

/**
 * Gives caption tracks their ids, one id per advance.
 */
class CaptionSource {
    var index = -1
        private set

    val defaultLanguage: String
        get() = index.toString()

    fun advance() {
        index++
    }

    fun prepare() {
        check(index >= 0) { "advance() must be called before the id is read" }
    }
}
