/*
 * Callbacks for menu popups: schedule or cancel delayed hover actions, and mark a menu item open
 * or closed.
 */
package widget

import menu.MenuBuilder
import menu.MenuItemImpl

interface MenuItemHoverListener {
    fun scheduleDelayed(menu: MenuBuilder, item: MenuItemImpl?)
    fun cancelPending(token: MenuBuilder, item: MenuItemImpl?)
}

interface PopupCallback {
    fun setMenuItemOpen(menu: MenuBuilder, isOpen: Boolean)
}
