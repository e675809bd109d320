/*
 * Holds a period's loaders, a count of the loaders still to prepare that starts at their number,
 * the combined track groups once they are set, and the callback told of preparation and of loading
 * requests.
 */
package period

import source.SequenceableLoader
import source.TrackGroupArray

/**
 * A period made of several loaders; it is prepared once every loader is.
 */
class MultiTrackPeriod(val sampleStreamWrappers: List<SequenceableLoader>, val callback: Callback) {
    var pendingPrepareCount = sampleStreamWrappers.size
    var trackGroups: TrackGroupArray? = null

    interface Callback {
        fun onPrepared(period: MultiTrackPeriod)
        fun onContinueLoadingRequested(period: MultiTrackPeriod)
    }
}
