/*
 * A RecyclerView grid layout manager that passes every constructor through to GridLayoutManager
 * and adds a private flag gating vertical scrolling.
 */
package dorvevan

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.util.AttributeSet

class CustomGridLayout : GridLayoutManager {
    private var scrollEnabled = true

    @JvmOverloads constructor(context: Context, spanCount: Int, orientation: Int,
                              reverseLayout: Boolean) : super(context, spanCount, orientation, reverseLayout)
    constructor(context: Context, spanCount: Int) : super(context, spanCount)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Vertical scrolling is allowed only while scrollEnabled is true and the base manager itself
     * reports it can scroll vertically.
     */
    override fun canScrollVertically(): Boolean = scrollEnabled && super.canScrollVertically()
}
