/*
 * Adds a fixed gap, given in pixels, below every item of the RecyclerView it decorates, setting
 * only the bottom offset.
 */
package dorvevan

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class BottomSpaceDecoration(private val bottomSpace: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = bottomSpace
    }
}
