/*
 * Models a streamed period and the load of each of its tracks. StreamPeriod keeps the loaders, the
 * errors they gave, a port retry count and the session state. Its buffered position is the lowest
 * among its loaders. It becomes prepared once every loader has buffered data. retryWithTcp cancels
 * every loader and swaps each for a fresh TCP load of the same track. PeriodTask of type 1 runs
 * that prepare check when it is run.
 */
package rtsp

import android.net.Uri
import android.os.Handler
import errors.StreamException
import java.io.IOException
import upstream.Loadable

/**
 * A streamed period: its track loads, the errors they gave and the session they belong to.
 */
class StreamPeriod(var loaderWrappers: List<LoaderWrapper>, val handler: Handler) {
    var retriedWithTcp = false
    var playbackError: IOException? = null
    var preparationError: IOException? = null
    var prepared = false
    var portBindingRetryCount = 0
    val session = Session()

    class Session {
        var state = 0
    }

    /**
     * For example, loaders buffered to 100 and 40 give 40, and a period with no loaders gives 0.
     */
    fun getBufferedPositionUs(): Long = loaderWrappers.minOfOrNull { it.bufferedPositionUs } ?: 0L

    /**
     * Prepared once every track has data.
     */
    fun maybeFinishPrepare() {
        // all is true for an empty list, so a period with no loaders becomes prepared.
        if (!prepared && loaderWrappers.all { it.bufferedPositionUs > 0 }) {
            prepared = true
        }
    }

    companion object {
        fun retryWithTcp(period: StreamPeriod) {
            period.retriedWithTcp = true
            period.loaderWrappers.forEach { it.cancelLoad() }
            // Only the track carries over; each new wrapper starts with no buffered data and is
            // not canceled.
            period.loaderWrappers = period.loaderWrappers.map {
                LoaderWrapper(TrackLoadable(it.loadInfo.loadable.track, overTcp = true))
            }
        }
    }
}

/**
 * The load of one track.
 */
class LoaderWrapper(loadable: TrackLoadable) {
    val loadInfo = LoadInfo(loadable)
    var bufferedPositionUs = 0L
    var canceled = false

    class LoadInfo(val loadable: TrackLoadable)

    fun cancelLoad() {
        canceled = true
    }
}

class TrackLoadable(val track: Track, val overTcp: Boolean = false) : Loadable {
    class Track(val uri: Uri)
}

class TransportException(message: String?) : StreamException(message, null)

/**
 * Type 1 finishes the period's preparing when it can.
 */
class PeriodTask(private val period: StreamPeriod, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            1 -> period.maybeFinishPrepare()
        }
    }
}
