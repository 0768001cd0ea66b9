/*
 * Draws a coloured background and an icon behind a row while it is swiped left: deleteColor and
 * the bin icon when the row's Room has isOwner set, leaveColor and the leave icon otherwise.
 * onChildDraw finds the Room through the GroupAdapter's groupsWithoutFooter list at the row's
 * adapter position, paints behind the row, then lets the superclass move it. The class is abstract
 * and does not implement onSwiped, so a subclass must supply what a finished swipe does. Rows held
 * by LoadMoreHolder get no movement at all.
 */
package dorvevan

import adapters.GroupAdapter
import adapters.LoadMoreHolder
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import app.model.Room
import belvidor.find_phone_friends.map.R

/**
 * Drag directions are up and down and the only swipe direction is left, so dX is zero or negative
 * while swiping.
 */
abstract class SwipeActionCallback(val context: Context) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {

    private val deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_bin)!!
    private val leaveIcon = ContextCompat.getDrawable(context, R.drawable.ic_leave)!!

    private val backgroundDrawable = ColorDrawable()
    private val deleteColor = ContextCompat.getColor(context, R.color.faded_red)
    private val leaveColor = ContextCompat.getColor(context, R.color.blue)

    /**
     * CLEAR mode erases pixels to transparent instead of painting; clearRect uses it for the area
     * behind a released row.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    override fun isLongPressDragEnabled() = false

    /**
     * Reports every move as accepted without reordering anything.
     */
    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = true

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Zero flags means the load-more row can be neither swiped nor dragged.
        return if (viewHolder is LoadMoreHolder) {
            0
        } else {
            super.getMovementFlags(recyclerView, viewHolder)
        }
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = (itemView.bottom - itemView.top)

        // Releasing from the swipe
        if (dX == 0f && !isCurrentlyActive) {
            // The superclass still runs here so the row is drawn at rest; the early return skips
            // the room lookup.
            clearRect(canvas, itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            return
        }

        // Handling when item has already been removed and is in a transition state
        val adapterPosition = viewHolder.adapterPosition
        // Returning here also skips super.onChildDraw, so the row is not moved for this frame.
        if (adapterPosition == RecyclerView.NO_POSITION)
            return

        // Throws unless the adapter is a GroupAdapter and the entry at this position is a
        // non-null Room.
        val room = (recyclerView.adapter as GroupAdapter).groupsWithoutFooter[adapterPosition]!! as Room

        // Draw the delete or leave background
        backgroundDrawable.color = if (room.isOwner) deleteColor else leaveColor
        // With a left swipe dX is negative, so the bounds cover the uncovered strip; e.g. right
        // 1080 and dX -200 give x from 880 to 1080.
        backgroundDrawable.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        backgroundDrawable.draw(canvas)

        val intrinsicWidth = if (room.isOwner) deleteIcon.intrinsicWidth else leaveIcon.intrinsicWidth
        val intrinsicHeight = if (room.isOwner) deleteIcon.intrinsicHeight else leaveIcon.intrinsicHeight

        // Centres the icon vertically, and the same gap is reused as the margin from the right
        // edge; e.g. row height 120 and icon height 48 give 36.
        val topMargin = (itemHeight - intrinsicHeight) / 2

        // Despite their names, left and top hold the icon's top and bottom y, while right and
        // bottom hold its left and right x; with row top 300, right 1080, margin 36 and a 48-pixel
        // icon they are 336, 384, 996 and 1044.
        val left = itemView.top + topMargin
        val right = itemView.right - topMargin - intrinsicWidth
        val bottom = itemView.right - topMargin
        val top = left + intrinsicHeight

        // Draw the delete or leave icon
        if (room.isOwner) {
            // Arguments follow the Drawable order left, top, right, bottom, i.e. 996, 336, 1044,
            // 384 in the example above.
            deleteIcon.setBounds(right, left, bottom, top)
            deleteIcon.draw(canvas)
        } else {
            leaveIcon.setBounds(right, left, bottom, top)
            leaveIcon.draw(canvas)
        }

        // Lets the superclass apply dX and dY as the row's translation.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    private fun clearRect(canvas: Canvas?, left: Float, top: Float, right: Float, bottom: Float) {
        canvas?.drawRect(left, top, right, bottom, clearPaint)
    }


}
