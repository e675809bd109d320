/*
 * Describes track formats: a caption format as declared by the stream, and the mutable fields
 * whose copy a track output receives. captionMime lower-cases a MIME type. ViewBounds tests a
 * child's start and end against the parent's start and end. Each of the four pairs is checked
 * against its own group of flags in mode, and a group of zero places no limit on that pair.
 */
package common

import java.util.Locale

/**
 * A closed caption format as the stream declares it.
 */
class CaptionDescriptor(
    val mimeType: String?,
    val soundLanguage: String?,
    val role: Int = 0,
    val selectionFlags: Int = 0,
    val role2: Int = 0,
    val soundLanguage2: String? = null
)

/**
 * The fields of a track format; a copy of it is the format a track output gets.
 */
data class FormatBuilder(
    var label: String? = null,
    var mimeType: String? = null,
    var role: Int = 0,
    var selectionFlags: Int = 0,
    var role2: Int = 0,
    var soundLanguage: String? = null
)

/**
 * A group of tracks that carry the same content.
 */
class TrackGroup

object MimeTypes {
    /**
     * Locale.ROOT keeps the result the same whatever the device locale is.
     */
    fun captionMime(mime: String?): String? = mime?.lowercase(Locale.ROOT)
}

/**
 * A child's and its parent's edges, and the flags that say how they must compare: four groups of
 * GT, EQ and LT bits for child start against parent start (shift 0), child start against parent
 * end (4), child end against parent start (8) and child end against parent end (12).
 */
class ViewBounds(var mode: Int) {
    var parentStart = 0
    var parentEnd = 0
    var childStart = 0
    var childEnd = 0

    fun matches(): Boolean = test(childStart, parentStart, 0) && test(childStart, parentEnd, 4) &&
        test(childEnd, parentStart, 8) && test(childEnd, parentEnd, 12)

    private fun test(x: Int, y: Int, shift: Int): Boolean {
        val group = (mode shr shift) and (GT or EQ or LT)
        // For example, with mode 3 (GT or EQ at shift 0), a child start of 5 against a parent
        // start of 5 gives EQ, which is 2. Since 3 and 2 is not zero, the pair passes; a child
        // start of 4 gives LT, which is 4, and the pair fails.
        return group == 0 || (group and compare(x, y)) != 0
    }

    private fun compare(x: Int, y: Int) = if (x > y) GT else if (x == y) EQ else LT

    companion object {
        const val GT = 1
        const val EQ = 2
        const val LT = 4
    }
}
