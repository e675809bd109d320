/*
 * Records every format it receives, in arrival order, with duplicates kept.
 */
package media

import common.FormatBuilder
import extractor.TrackOutput

/**
 * Keeps the formats it is given.
 */
class BufferedTrackOutput : TrackOutput {
    val formats = ArrayList<FormatBuilder>()

    override fun format(format: FormatBuilder) {
        formats.add(format)
    }
}
