package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import layout.LayoutHelper

/**
 * The edges a [LayoutHelper] reads, under the names its implementers give them.
 */
interface BoundsCallback : LayoutHelper {
    fun getCount(): Int
    fun getRemaining(): Int
    fun getViewLeft(view: View?): Int
    fun getViewRight(view: View?): Int

    override fun getStartAfterPadding() = getCount()
    override fun getEndAfterPadding() = getRemaining()
    override fun getDecoratedStart(view: View?) = getViewLeft(view)
    override fun getDecoratedEnd(view: View?) = getViewRight(view)
}

/**
 * Lays out the children of a view group.
 */
class LayoutManager(private val group: ViewGroup) {
    val width: Int
        get() = group.width

    fun getPaddingLeft() = group.paddingLeft

    fun getPaddingRight() = group.paddingRight

    fun getChildViewAt(index: Int): View? = group.getChildAt(index)
}

class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val decorInsets = Rect()
}
