/*
 * MenuBuilder forwards to a framework menu and links to the menu it was opened from, so
 * getRootMenu can walk up to the top. CascadingMenuPopup keeps the menus shown in cascade and a
 * main-looper handler for submenus opened on hover.
 */
package menu

import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem

typealias MenuItemImpl = MenuItem

/**
 * A menu over a framework one; a submenu knows the menu it was opened from.
 */
open class MenuBuilder(menu: Menu, private val parent: MenuBuilder? = null) : Menu by menu {
    /**
     * Recursive: a menu without a parent is its own root.
     */
    fun getRootMenu(): MenuBuilder = parent?.getRootMenu() ?: this
}

class CascadingMenuInfo(val menu: MenuBuilder)

/**
 * The menus shown in cascade, and the handler that opens submenus on hover.
 */
class CascadingMenuPopup {
    val subMenuHoverHandler = Handler(Looper.getMainLooper())
    val showingMenus = ArrayList<CascadingMenuInfo>()
}

interface MenuPresenterCallback {
    fun onMenuOpen(menu: MenuBuilder): Boolean
}
