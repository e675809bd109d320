/*
 * Checks AppAdapter and MultiHandler against the rules for extraction and cues. Each caption
 * descriptor gets one output and one format, postUpdate invalidates the processor's view,
 * extractors are built anew on each call, and the cue timeline answers position queries as in
 * worked examples. Robolectric supplies the application, an activity and the main looper, and
 * idling that looper runs posted work so its effect can be asserted.
 */
package app.core

import android.app.Activity
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import audio.BaseAudioProcessor
import captions.CaptionSource
import collection.ImmutableList
import collection.RegularImmutableList
import common.CaptionDescriptor
import extractor.Extractor
import loader.ExtractorLoader
import media.BufferedTrackOutput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import subtitle.TimedCues
import extractor.TrackOutput

/**
 * Keeps its constructor argument, so a check can see what reflection passed in.
 */
class NamedExtractor(val name: String) : Extractor
/**
 * Throws from its constructor, so building it by reflection always fails.
 */
class FailingExtractor : Extractor { init { throw IllegalStateException("no") } }

@RunWith(RobolectricTestRunner::class)
class ExtractionAndCuesTest {
    /**
     * Used as an open end time. getSyncPosition returns it when no position applies, and it
     * differs from Long.MIN_VALUE, which getNextPosition returns when nothing follows.
     */
    private val open = -9223372036854775807L


    @Test
    fun captionTracksGetTheirFormats() {
        val output = BufferedTrackOutput()
        // This provider hands back the same output for every track, so both caption tracks end up
        // in output.
        val provider = AppAdapter(BaseAudioProcessor(View(RuntimeEnvironment.getApplication())), output)
        val captions = AppAdapter(listOf(CaptionDescriptor("application/cea-608", "en"), CaptionDescriptor("application/cea-708", null)))
        captions.buildCaptionTracks(provider, CaptionSource())
        // The secondary value lists the track outputs in descriptor order.
        assertArrayEquals(arrayOf<TrackOutput?>(output, output), captions.secondary as Array<*>)
        // The first label is the declared language. The second descriptor has none, so its label
        // is the source index: -1 goes to 0 for the first track and to 1 for the second.
        assertEquals(listOf("en", "1"), output.formats.map { it.label })
        assertEquals("application/cea-708", output.formats[1].mimeType)
        // A non-caption type such as text/vtt is refused with IllegalArgumentException, and the
        // message names the type.
        val bad = AppAdapter(listOf(CaptionDescriptor("text/vtt", "en")))
        val e = assertThrows(IllegalArgumentException::class.java) { bad.buildCaptionTracks(provider, CaptionSource()) }
        assertEquals("Invalid closed caption MIME type provided: text/vtt", e.message)
        // prepare before any advance fails because the index is still -1.
        assertThrows(IllegalStateException::class.java) { CaptionSource().prepare() }
    }

    @Test
    fun postUpdateInvalidatesProcessorView() {
        var invalidated = 0
        val activity = Robolectric.setupActivity(Activity::class.java)
        val view = object : View(activity) {
            // Counts invalidate calls instead of redrawing.
            override fun invalidate() { invalidated++ }
        }
        activity.setContentView(view)
        // Runs the work queued by activity setup, so its invalidations can be reset to zero before
        // counting starts.
        shadowOf(Looper.getMainLooper()).idle()
        invalidated = 0
        val output = BufferedTrackOutput()
        val provider = AppAdapter(BaseAudioProcessor(view), output)
        // getTrackOutput returns the very output the adapter was built with.
        assertSame(output, provider.getTrackOutput(7, 2))
        provider.postUpdate()
        // The invalidation comes from work posted to the main looper, which idle runs; exactly one
        // call is expected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, invalidated)
    }

    @Test
    fun instantiateExtractorPerCall() {
        // The loader asks for a constructor that takes one String, so the argument given to
        // instantiateExtractor reaches that constructor.
        val adapter = AppAdapter(ExtractorLoader(NamedExtractor::class.java.name, String::class.java))
        val first = adapter.instantiateExtractor("a") as NamedExtractor
        assertEquals("a", first.name)
        // Each call builds a new instance instead of reusing the last one.
        assertNotSame(first, adapter.instantiateExtractor("a"))
        val missing = AppAdapter(ExtractorLoader("absent.Extractor"))
        // A class that cannot be found gives null, both on the first call and on later ones.
        assertNull(missing.instantiateExtractor())
        assertNull(missing.instantiateExtractor())
        // A constructor that throws surfaces as IllegalStateException, not as null the way a
        // missing class does.
        assertThrows(IllegalStateException::class.java) {
            AppAdapter(ExtractorLoader(FailingExtractor::class.java.name)).instantiateExtractor()
        }
    }

    /**
     * The single cue is the start time as text, so samples can be told apart after sorting.
     */
    private fun cues(start: Long, end: Long) = TimedCues(ImmutableList(listOf("$start")), start, end)

    @Test
    fun cueTimelineFollowsWorkedExamples() {
        val timeline = MultiHandler(2)
        val early = cues(0, 5)
        // The timeline now holds [0, 5) and [10, open), added at time 20.
        timeline.addSample(early, 20)
        timeline.addSample(cues(10, open), 20)
        // Time 3 falls inside [0, 5), so the sync position is that sample's start, 0.
        assertEquals(0L, timeline.getSyncPosition(3))
        // Time 7 falls in the gap after the first sample, so the sync position is its end, 5.
        assertEquals(5L, timeline.getSyncPosition(7))
        assertEquals(10L, timeline.getSyncPosition(10))
        // Before every sample, nothing applies and the open marker comes back.
        assertEquals(open, timeline.getSyncPosition(-1))
        // From 3, the next change is the current cue's end at 5. From 7 it is the next start at
        // 10. From 12, inside the open-ended cue, nothing follows and Long.MIN_VALUE is returned.
        assertEquals(5L, timeline.getNextPosition(3))
        assertEquals(10L, timeline.getNextPosition(7))
        assertEquals(Long.MIN_VALUE, timeline.getNextPosition(12))
        // The covering sample's own list comes back, not a copy, and a time in a gap gives the
        // shared EMPTY list.
        assertSame(early.cueList, timeline.getSegmentAt(3))
        assertSame(RegularImmutableList.EMPTY, timeline.getSegmentAt(7))
        // Removing everything before 7 drops [0, 5), yet the next position from 7 is still 10.
        timeline.removeBefore(7)
        assertEquals(10L, timeline.getNextPosition(7))
        timeline.clear()
        // After clear, nothing follows any time and no sync position applies.
        assertEquals(Long.MIN_VALUE, timeline.getNextPosition(0))
        assertEquals(open, timeline.getSyncPosition(0))
        // A sample that starts at the open marker is refused.
        assertThrows(IllegalArgumentException::class.java) { timeline.addSample(cues(open, open), 0) }
    }

    @Test
    fun addSampleReportsWhetherNewCueIsActive() {
        val timeline = MultiHandler(2)
        // At time 6, [0, 3) has already ended and [8, open) has not begun, so neither is the
        // active cue.
        assertFalse(timeline.addSample(cues(0, 3), 6))
        assertFalse(timeline.addSample(cues(8, open), 6))
        // [5, open) covers 6 and becomes the active cue. [4, open) also covers 6, but the later
        // start 5 stays active, so adding it returns false.
        assertTrue(timeline.addSample(cues(5, open), 6))
        assertFalse(timeline.addSample(cues(4, open), 6))
        // Samples are kept sorted by start time, whatever order they were added in.
        assertEquals(listOf("0", "4", "5", "8"), (timeline.target as List<*>).map { (it as TimedCues).cueList[0] })
    }
}
