/*
 * Closes a window's panels. closePanel may first tell the window callback, then marks the panel
 * closed. The callback hears only of panels still open while the delegate is not destroyed. It
 * gets the given menu, or the panel's own menu when that is null.
 */
package delegate

import android.view.Menu
import android.view.Window
import menu.MenuBuilder

/**
 * A window's panels and whether it has an action bar.
 */
class AppDelegate(val window: Window, val hasActionBar: Boolean) {
    var isDestroyed = false
    var panels: Array<PanelState?>? = null

    fun callOnPanelClosed(featureId: Int, panel: PanelState, menu: Menu?) {
        if (panel.isOpen && !isDestroyed) {
            window.callback?.onPanelClosed(featureId, menu ?: panel.panelMenu)
        }
    }

    fun closePanel(panel: PanelState, doCallback: Boolean) {
        if (doCallback) {
            // This call must come before isOpen is cleared, because callOnPanelClosed skips panels
            // that are already closed.
            callOnPanelClosed(panel.featureId, panel, null)
        }
        panel.isOpen = false
    }
}

class PanelState(val featureId: Int, val panelMenu: MenuBuilder) {
    var isOpen = true
}
