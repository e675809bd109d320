/*
 * Reads a view group's width, horizontal padding and children for layout. LayoutParams adds a Rect
 * of decoration insets to margin layout params.
 */
package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Lays out the children of a view group.
 */
class LayoutManager(private val group: ViewGroup) {
    val width: Int
        get() = group.width

    fun getPaddingLeft() = group.paddingLeft

    fun getPaddingRight() = group.paddingRight

    /**
     * Null when the index is out of range.
     */
    fun getChildViewAt(index: Int): View? = group.getChildAt(index)
}

class LayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val decorInsets = Rect()
}
