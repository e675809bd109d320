/*
 * Checks how MultiHandler handles stream periods, preparation across several loaders, audio usage
 * values and first-frame video events. Each check starts from a fresh one-track period on a local
 * RTSP URI with a handler of type 0 over it. Posted work runs when Robolectric's main looper is
 * idled.
 */
package app.core

import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media.AudioAttributesImplApi21
import common.TrackGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import period.MultiTrackPeriod
import rtsp.LoaderWrapper
import rtsp.StreamPeriod
import rtsp.TrackLoadable
import rtsp.TransportException
import source.SequenceableLoader
import source.TrackGroupArray
import upstream.Loader
import video.VideoRenderer
import java.io.IOException
import java.net.BindException

@RunWith(RobolectricTestRunner::class)
class PeriodsAndMediaTest {
    private val loadable = TrackLoadable(TrackLoadable.Track(Uri.parse("rtsp://localhost/track1")))
    private val period = StreamPeriod(listOf(LoaderWrapper(loadable)), Handler(Looper.getMainLooper()))
    private val handler = MultiHandler(period, 0)

    /**
     * Wraps the cause in an IOException and reports it as the first error of the period's only
     * loadable.
     */
    private fun loadError(cause: Throwable) = handler.onLoadError(loadable, 0, 0, IOException(cause), 1)

    @Test
    fun loadErrorRetriesBindFailuresThreeTimes() {
        period.prepared = true
        // With the period prepared, a bind failure is retried three times and the fourth is not.
        repeat(3) { assertSame(Loader.RETRY, loadError(BindException())) }
        assertSame(Loader.DONT_RETRY, loadError(BindException()))
    }

    @Test
    fun loadErrorStoresPlaybackOrPreparationError() {
        period.prepared = true
        // A cause other than a bind failure is not retried, and once the period is prepared it is
        // kept as the playback error, whose message is the track URI.
        assertSame(Loader.DONT_RETRY, loadError(IllegalStateException()))
        assertEquals("rtsp://localhost/track1", period.playbackError!!.message)
        period.prepared = false
        val failure = IOException()
        // Before preparation, the very exception given is stored as the preparation error instead.
        assertSame(Loader.DONT_RETRY, handler.onLoadError(loadable, 0, 0, failure, 1))
        assertSame(failure, period.preparationError)
    }

    @Test
    fun loadCompletedCancelsLoaderOrRetriesOverTcp() {
        // Completing the original load triggers the TCP retry, and the only loader is replaced by
        // one over TCP.
        handler.onLoadCompleted(loadable, 0, 0)
        assertTrue(period.retriedWithTcp)
        assertTrue(period.loaderWrappers.single().loadInfo.loadable.overTcp)
        val tcp = period.loaderWrappers.single()
        tcp.bufferedPositionUs = 100
        // Completing the TCP load once it has buffered data cancels that loader and sets the
        // session state to 1.
        handler.onLoadCompleted(tcp.loadInfo.loadable, 0, 0)
        assertTrue(tcp.canceled)
        assertEquals(1, period.session.state)
    }

    @Test
    fun listenerErrorsAndUpdates() {
        val transport = TransportException("transport")
        // The first transport error retries over TCP and stores no playback error. The second one,
        // after the retry, is stored.
        handler.setListener(transport)
        assertTrue(period.retriedWithTcp)
        assertNull(period.playbackError)
        handler.setListener(transport)
        assertSame(transport, period.playbackError)
        val cause = IOException()
        // setError wraps the given cause in the preparation error, and a null cause leaves the
        // wrapped cause null.
        handler.setError("failed", cause)
        assertSame(cause, period.preparationError!!.cause)
        handler.setError("failed", null)
        assertNull(period.preparationError!!.cause)
        period.loaderWrappers.single().bufferedPositionUs = 1
        // The prepare check waits for the main looper, so the period turns prepared only after
        // idle, once every loader has data.
        handler.scheduleUpdate()
        assertFalse(period.prepared)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(period.prepared)
    }

    @Test
    fun lastPreparedWrapperReportsAllTrackGroups() {
        val groups = Array(5) { TrackGroup() }
        val first = SequenceableLoader().apply { trackGroupArray = TrackGroupArray(arrayOf(groups[0], groups[1])) }
        val second = SequenceableLoader()
        var prepared = 0
        var continued = 0
        val callback = object : MultiTrackPeriod.Callback {
            override fun onPrepared(period: MultiTrackPeriod) { prepared++ }
            override fun onContinueLoadingRequested(period: MultiTrackPeriod) { continued++ }
        }
        val multi = MultiTrackPeriod(listOf(first, second), callback)
        // The second loader is not prepared yet, so preparation is not reported.
        MultiHandler(multi, 0).finishPreparing()
        assertEquals(0, prepared)
        second.trackGroupArray = TrackGroupArray(arrayOf(groups[2], groups[3], groups[4]))
        // Once both loaders are prepared the callback runs once, and the groups are joined in
        // loader order: 0 and 1 from the first loader, then 2 to 4 from the second.
        MultiHandler(multi, 0).finishPreparing()
        assertEquals(1, prepared)
        assertEquals(groups.toList(), (0 until 5).map { multi.trackGroups!!.get(it) })
        // A loader's state change asks the callback to continue loading.
        MultiHandler(multi, 0).onStateChanged(first)
        assertEquals(1, continued)
        assertThrows(IllegalStateException::class.java) { SequenceableLoader().assertIsPrepared() }
    }

    @Test
    fun usageSixteenBuildsAsTwelve() {
        // Usage 16 set through the compat setter is built as usage 12, while usage type 1 stays 1.
        val attributes = MultiHandler(6).setUsageCompat(16).buildAudioAttributes() as AudioAttributesImplApi21
        assertEquals(12, attributes.audioAttributes.usage)
        assertEquals(1, (MultiHandler(6).setUsageType(1).buildAudioAttributes() as AudioAttributesImplApi21).audioAttributes.usage)
    }

    @Test
    fun surfaceRenderedReachesListenerThroughHandler() {
        val surface = Surface(SurfaceTexture(false))
        val heard = ArrayList<Surface>()
        val listener = VideoRenderer.Listener { s, _ -> heard.add(s) }
        val renderer = VideoRenderer(surface, VideoRenderer.EventDispatcher(Handler(Looper.getMainLooper()), listener))
        // The flag is set at once, but the listener hears of the frame only after the looper runs
        // the posted event.
        MultiHandler(renderer, 0).notifySurfaceRendered()
        assertTrue(renderer.firstFrameReported)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(surface), heard)
        val silent = VideoRenderer(surface, VideoRenderer.EventDispatcher(null, listener))
        // Without a handler, the frame is still flagged but no event reaches the listener.
        MultiHandler(silent, 0).notifySurfaceRendered()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(silent.firstFrameReported)
        assertEquals(1, heard.size)
        // flushOutput counts one dropped decoder buffer.
        MultiHandler(silent, 0).flushOutput()
        assertEquals(1, silent.droppedDecoderBufferCount)
    }
}
