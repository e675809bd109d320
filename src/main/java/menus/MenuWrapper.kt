/*
 * Forwards every Menu call to the wrapped menu and keeps a context beside it.
 */
package menus

import android.content.Context
import android.view.Menu

typealias MenuRef = Menu

/**
 * The menu a client's callback sees for one of this library's menus.
 */
class MenuWrapper(val context: Context, menu: MenuRef) : Menu by menu
