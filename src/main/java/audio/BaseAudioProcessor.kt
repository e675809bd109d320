/*
 * Keeps the view that shows a processor's state; UpdateTask invalidates it so it is redrawn.
 */
package audio

import android.view.View

/**
 * A processor whose state is shown in a view.
 */
open class BaseAudioProcessor(val view: View)

/**
 * Brings the processor's view up to date.
 */
class UpdateTask(private val processor: BaseAudioProcessor, private val type: Int) : Runnable {
    override fun run() {
        processor.view.invalidate()
    }
}
