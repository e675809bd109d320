/*
 * Reads a layout's padded content edges and the decorated start and end of its children.
 */
package layout

import android.view.View

/**
 * The edges of a layout's content and of its children.
 */
interface LayoutHelper {
    fun getStartAfterPadding(): Int
    fun getEndAfterPadding(): Int
    fun getChildAt(index: Int): View?
    fun getDecoratedStart(view: View?): Int
    fun getDecoratedEnd(view: View?): Int
}
