/*
 * Runs a hover action for cascading menus. Type 1 closes the menu shown after the hovered one and
 * then, if the hovered item has a submenu, performs that item's action through the menu. Other
 * types do nothing, and a null next menu or null item is skipped.
 */
package dispatch

import menu.CascadingMenuInfo
import menu.MenuBuilder
import menu.MenuItemImpl

/**
 * Type 1: closes the menu shown after the hovered one and opens the hovered item's submenu.
 */
class MenuHoverTask(
    private val listener: Any?,
    private val next: CascadingMenuInfo?,
    private val item: MenuItemImpl?,
    private val menu: MenuBuilder,
    private val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            1 -> {
                next?.menu?.close()
                if (item != null && item.hasSubMenu()) {
                    menu.performIdentifierAction(item.itemId, 0)
                }
            }
        }
    }
}
