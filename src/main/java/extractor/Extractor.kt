/*
 * Extraction contracts: marker types for extractors and seek maps, a sink for one track's formats,
 * and a provider of track outputs by id and type.
 */
package extractor

import common.FormatBuilder

/**
 * Implemented by extension extractors, which are loaded by name.
 */
interface Extractor

interface SeekMapRef

/**
 * Receives the formats of one track.
 */
interface TrackOutput {
    fun format(format: FormatBuilder)
}

interface TrackOutputProvider {
    fun getTrackOutput(id: Int, type: Int): TrackOutput
    fun postUpdate()
    fun setSeekMap(seekMap: SeekMapRef)
}
