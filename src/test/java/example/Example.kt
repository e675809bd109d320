/*
 * Prints what MultiHandler(2) gives back as a cue timeline at three times. It also prints the
 * caption formats that AppAdapter writes into a BufferedTrackOutput for a CEA-608 descriptor and
 * for a CEA-708 descriptor with no language.
 */
package example

import android.view.View
import app.core.AppAdapter
import app.core.MultiHandler
import audio.BaseAudioProcessor
import captions.CaptionSource
import collection.ImmutableList
import common.CaptionDescriptor
import media.BufferedTrackOutput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import subtitle.TimedCues

/**
 * Drives a cue timeline and caption tracks and prints what comes back; run it with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val timeline = MultiHandler(2)
        timeline.addSample(TimedCues(ImmutableList(listOf("Hello")), 0, 5_000_000), 0)
        timeline.addSample(TimedCues(ImmutableList(listOf("World")), 10_000_000, -9223372036854775807L), 0)
        // 1 s falls inside the first cue, which starts at 0 and spans to 5 s. 7 s lies in the gap
        // before the second cue starts at 10 s, and 12 s comes after that start.
        for (us in listOf(1_000_000L, 7_000_000L, 12_000_000L)) {
            println("at $us us: cues ${timeline.getSegmentAt(us)?.toList()}, next change ${timeline.getNextPosition(us)}")
        }

        val output = BufferedTrackOutput()
        val provider = AppAdapter(BaseAudioProcessor(View(RuntimeEnvironment.getApplication())), output)
        val captions = AppAdapter(
            listOf(CaptionDescriptor("application/cea-608", "en"), CaptionDescriptor("application/cea-708", null))
        )
        captions.buildCaptionTracks(provider, CaptionSource())
        output.formats.forEach { println("caption track: label ${it.label}, mime ${it.mimeType}") }
    }
}
