/*
 * Hands a row's view holder to the ItemTouchHelper so that adapter rows can start a drag.
 */
package app.fragments

import adapters.PlaceHolderBinder
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

class DragStartListener(private val itemTouchHelper: ItemTouchHelper) : PlaceHolderBinder {
    override fun startDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper.startDrag(viewHolder)
    }
}
