/*
 * Lets the client's callback work with this library's action modes as framework ActionMode
 * objects. getActionMode caches one ModeWrapper per mode, so every call for the same mode returns
 * the same object, and any title or custom view set on it stays there. ModeWrapper only stores its
 * title, subtitle and custom view. Its invalidate and finish do nothing, and it has no menu.
 * menuCache is the matching map from menus to their wrappers.
 */
package callbacks

import actionmode.ActionModeRef
import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import menus.MenuRef
import menus.MenuWrapper

/**
 * Hands the client's callback framework action modes and menus for this library's ones, one
 * wrapper per mode and per menu.
 */
class CallbackWrapper(val context: Context, val callback: ActionMode.Callback) {
    val menuCache = HashMap<MenuRef, MenuWrapper>()
    private val modes = HashMap<ActionModeRef, ActionMode>()

    /**
     * ActionModeRef does not override equals, so cache keys match by identity, and only the first
     * call for a mode creates its wrapper.
     */
    fun getActionMode(mode: ActionModeRef): ActionMode = modes.getOrPut(mode) { ModeWrapper(context) }

    private class ModeWrapper(private val context: Context) : ActionMode() {
        private var title: CharSequence? = null
        private var subtitle: CharSequence? = null
        private var view: View? = null

        override fun setTitle(title: CharSequence?) { this.title = title }
        /**
         * The resource is resolved at once, so the stored title is plain text and no longer tied
         * to the id.
         */
        override fun setTitle(resId: Int) { title = context.getText(resId) }
        override fun setSubtitle(subtitle: CharSequence?) { this.subtitle = subtitle }
        override fun setSubtitle(resId: Int) { subtitle = context.getText(resId) }
        override fun setCustomView(view: View?) { this.view = view }
        override fun invalidate() {}
        override fun finish() {}
        override fun getMenu(): Menu? = null
        override fun getTitle() = title
        override fun getSubtitle() = subtitle
        override fun getCustomView() = view
        /**
         * Each call builds a new inflater over the wrapper's context.
         */
        override fun getMenuInflater() = MenuInflater(context)
    }
}
