/*
 * VideoRenderer holds its target surface, a flag for the first reported frame, and running totals
 * of dropped input and decoder buffers. EventDispatcher pairs a listener with an optional handler.
 * SurfaceRenderedTask tells that listener which surface got its first frame, on whatever thread
 * runs it.
 */
package video

import android.os.Handler
import android.view.Surface

/**
 * Renders video to a surface and reports its events through [eventDispatcher].
 */
class VideoRenderer(val displaySurface: Surface, val eventDispatcher: EventDispatcher) {
    var firstFrameReported = false
    var droppedInputBufferCount = 0
    var droppedDecoderBufferCount = 0

    fun updateDroppedCounters(droppedInput: Int, droppedDecoder: Int) {
        // Adds the given counts to the totals instead of replacing them, so callers pass only the
        // new drops.
        droppedInputBufferCount += droppedInput
        droppedDecoderBufferCount += droppedDecoder
    }

    /**
     * The listener's handler is [handler]; without one no event is sent.
     */
    class EventDispatcher(val handler: Handler?, val listener: Listener)

    fun interface Listener {
        fun onRenderedFirstFrame(surface: Surface, renderTimeMs: Long)
    }
}

class SurfaceRenderedTask(
    private val dispatcher: VideoRenderer.EventDispatcher,
    private val surface: Surface,
    private val timeMs: Long
) : Runnable {
    override fun run() {
        dispatcher.listener.onRenderedFirstFrame(surface, timeMs)
    }
}

interface VideoSinkListener {
    fun notifySurfaceRendered()
    fun flushOutput()
}
