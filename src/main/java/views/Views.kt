/*
 * Thin calls on a view: get its property animator, or ask for insets to be applied again.
 */
package views

import android.view.View
import android.view.ViewPropertyAnimator

object ViewAnimations {
    fun animate(view: View): ViewPropertyAnimator = view.animate()
}

object ViewUpdates {
    fun requestUpdate(view: View) {
        view.requestApplyInsets()
    }
}
