/*
 * Checks AppAdapter and MultiHandler against views and menus: choosing a child by bounds flags,
 * combining ViewBounds flag groups, wrapping and tearing down an action mode, the delayed submenu
 * hover, and opening and closing panel menus. MenuActivity and RecordingMenu swap real callbacks
 * for recorders, so the tests assert on lists and counters. Delayed work runs by moving the
 * Robolectric main looper forward by exact amounts.
 */
package app.core

import actionbar.PopupHolder
import actionmode.ActionModeRef
import android.app.Activity
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupMenu
import callbacks.CallbackWrapper
import common.ViewBounds
import delegate.AppDelegate
import delegate.PanelState
import menu.CascadingMenuInfo
import menu.CascadingMenuPopup
import menu.MenuBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recycler.LayoutManager
import recycler.LayoutParams
import java.time.Duration

/**
 * Logs, in call order, each menu-open callback with its feature id and each closed panel menu.
 * onMenuOpened returns true, which allows the menu to open.
 */
class MenuActivity : Activity() {
    val opened = ArrayList<Pair<Int, Menu>>()
    val closed = ArrayList<Menu>()
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean { opened.add(featureId to menu); return true }
    override fun onPanelClosed(featureId: Int, menu: Menu) { closed.add(menu) }
}

/** Records what the hover task does to a menu. */
class RecordingMenu(menu: Menu, parent: MenuBuilder? = null) : MenuBuilder(menu, parent) {
    var closes = 0
    val performed = ArrayList<Int>()
    override fun close() { closes++ }
    /**
     * Records the id without calling the superclass, so the hover task's action is seen but never
     * carried out.
     */
    override fun performIdentifierAction(id: Int, flags: Int): Boolean { performed.add(id); return true }
}

@RunWith(RobolectricTestRunner::class)
class ViewsAndMenusTest {
    private val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
    private fun platformMenu() = PopupMenu(activity, View(activity)).menu

    @Test
    fun findTargetChildByBoundsFlags() {
        val group = FrameLayout(activity)
        // A padding of 10 on each side of a 100-wide group leaves a content span of 10 to 90. The
        // children cover 0..20, 30..60 and 85..120, so each overlaps that span but only the middle
        // one lies fully inside it.
        group.setPadding(10, 0, 10, 0)
        val children = List(3) {
            View(activity).also { group.addView(it) }
        }
        group.layout(0, 0, 100, 10)
        children.zip(listOf(0 to 20, 30 to 60, 85 to 120)).forEach { (v, b) ->
            v.layoutParams = LayoutParams(b.second - b.first, 10)
            v.layout(b.first, 0, b.second, 10)
        }
        val adapter = AppAdapter(MultiHandler(LayoutManager(group), 0))
        val inside = 3 or (6 shl 12)
        val partly = (4 shl 4) or (1 shl 8)
        // A child that matches the third argument beats children that match only the fourth. When
        // the third argument is 0, the last match of the fourth is kept: the forward scan from 0
        // to 3 gives the last child and the backward scan from 2 to -1 gives the first. The empty
        // range from 1 to 1 gives null.
        assertSame(children[1], adapter.findTargetChild(0, 3, inside, partly))
        assertSame(children[2], adapter.findTargetChild(0, 3, 0, partly))
        assertSame(children[0], adapter.findTargetChild(2, -1, 0, partly))
        assertNull(adapter.findTargetChild(1, 1, inside, partly))
    }

    @Test
    fun viewBoundsFlagGroups() {
        // The child starts at the parent start (10) and ends 5 past the parent end (95 against
        // 90). Mode 0 sets no flags and matches.
        val bounds = ViewBounds(0).apply { parentStart = 10; parentEnd = 90; childStart = 10; childEnd = 95 }
        assertTrue(bounds.matches())
        bounds.mode = ViewBounds.EQ
        assertTrue(bounds.matches())
        bounds.mode = ViewBounds.GT
        assertFalse(bounds.matches())
        bounds.mode = ViewBounds.LT shl 4
        assertTrue(bounds.matches())
        // Every group that is set must hold. LT shifted by 4 holds on its own, but the mode fails
        // once LT or EQ shifted by 12 is added, which fits the child end lying past the parent
        // end.
        bounds.mode = (ViewBounds.LT shl 4) or ((ViewBounds.LT or ViewBounds.EQ) shl 12)
        assertFalse(bounds.matches())
        bounds.mode = ViewBounds.GT shl 8
        assertTrue(bounds.matches())
    }

    @Test
    fun actionModePrepareAndDestroy() {
        val menus = ArrayList<Menu>()
        var destroyed: ActionMode? = null
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean { menus.add(menu); return true }
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: ActionMode) { destroyed = mode }
        }
        val holder = PopupHolder(activity.window, View(activity))
        val wrapper = CallbackWrapper(activity, callback)
        val adapter = AppAdapter(holder, wrapper)
        val mode = ActionModeRef()
        val menu = platformMenu()
        // Preparing twice hands the callback the same menu object, so the wrapped menu is reused.
        adapter.prepareActionMode(mode, menu)
        adapter.prepareActionMode(mode, menu)
        assertSame(menus[0], menus[1])

        val fade = View(activity)
        activity.setContentView(fade)
        holder.popupView = View(activity)
        var hidden = false
        holder.hideRunnable = Runnable { hidden = true }
        // The hide runnable is due in 1 s. hidden still being false after 2 s shows that teardown
        // removed it.
        activity.window.decorView.postDelayed(holder.hideRunnable, 1000)
        holder.fadeView = fade
        holder.mainActionView = View(activity)
        // Teardown hands the client the wrapper's ActionMode and clears mainActionView. It also
        // leaves the fade view at alpha 0 and GONE, with no animation held.
        adapter.onActionModeDestroyed(mode)
        assertSame(wrapper.getActionMode(mode), destroyed)
        assertNull(holder.mainActionView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(hidden)
        assertEquals(0f, fade.alpha)
        assertEquals(View.GONE, fade.visibility)
        assertNull(holder.fadeAnimation)
    }

    @Test
    fun hoverOpensSubmenuAfterDelay() {
        val popup = CascadingMenuPopup()
        val first = RecordingMenu(platformMenu())
        val next = RecordingMenu(platformMenu())
        popup.showingMenus.addAll(listOf(CascadingMenuInfo(first), CascadingMenuInfo(next)))
        val item = first.add(0, 7, 0, "more")
        first.addSubMenu(0, 8, 0, "sub")
        val subItem = first.findItem(8)
        val hover = MultiHandler(popup, 0)
        // Nothing happens at 199 ms. At 200 ms, next (the menu after first in showingMenus) is
        // closed once, and item 8 is performed on first.
        hover.scheduleDelayed(first, subItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertEquals(0, next.closes)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, next.closes)
        assertEquals(listOf(8), first.performed)

        // Neither the cancelled task nor the task for a menu missing from showingMenus closes
        // anything within another second.
        hover.scheduleDelayed(first, subItem)
        hover.cancelPending(first, item)
        hover.scheduleDelayed(RecordingMenu(platformMenu()), subItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, next.closes)
    }

    @Test
    fun panelMenusOpenAndClose() {
        val root = MenuBuilder(platformMenu())
        val sub = MenuBuilder(platformMenu(), root)
        val delegate = AppDelegate(activity.window, true)
        val panel = PanelState(0, root)
        delegate.panels = arrayOf(null, panel)
        val handler = MultiHandler(delegate, 0)
        // Opening root reports it to the activity once, with feature id 108. Opening its submenu
        // returns true with no second report.
        assertTrue(handler.onMenuOpen(root))
        assertEquals(listOf(108 to root as Menu), activity.opened)
        assertTrue(handler.onMenuOpen(sub))
        assertEquals(1, activity.opened.size)

        // Both calls close the panel that holds root. The submenu call reports root as closed, and
        // the root call, made after the array is swapped, reports a second menu.
        handler.setMenuItemOpen(sub, true)
        assertFalse(panel.isOpen)
        assertSame(root, activity.closed.last())
        val reopened = PanelState(0, root)
        delegate.panels = arrayOf(reopened)
        handler.setMenuItemOpen(root, false)
        assertFalse(reopened.isOpen)
        assertEquals(2, activity.closed.size)
    }
}
