/*
 * Holds the window, container and views of an action mode's popup, plus the fade running on one of
 * them. When that fade ends, HideListener reads the PopupHolder kept as the adapter's secondary
 * value, sets the faded view to GONE and drops the stored animation.
 */
package actionbar

import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import app.core.AppAdapter

/**
 * The views of an action mode's popup and the fade that hides its view.
 */
class PopupHolder(val window: Window, val actionBarContainer: View) {
    var popupView: View? = null
    var hideRunnable: Runnable? = null
    var fadeView: View? = null
    var fadeAnimation: ViewPropertyAnimator? = null
    var mainActionView: View? = null
}

/**
 * Hides the faded view of the adapter's popup once its fade ends and lets go of the animation.
 */
class HideListener(private val adapter: AppAdapter, private val type: Int) : android.animation.AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: android.animation.Animator) {
        // The cast needs the adapter's secondary value to be a PopupHolder; any other value throws
        // ClassCastException.
        val holder = adapter.secondary as PopupHolder
        holder.fadeView?.visibility = View.GONE
        holder.fadeAnimation = null
    }
}
