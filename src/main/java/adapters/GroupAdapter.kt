/*
 * Shows a list of rooms in a RecyclerView, with an optional trailing null entry rendered as a
 * load-more footer. Each room row shows its name, an admin badge for admins and owners, and a
 * check button that marks that room as the sharing-pending one and redraws the list. In edit mode
 * a drag handle appears and, when touched, hands the holder to PlaceHolderBinder.startDrag.
 * setItems replaces the list and either notifies itself or defers to a caller-supplied refresh,
 * moveItem only reports a move, and groupsWithoutFooter returns the rooms without the footer.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.model.Room
import belvidor.find_phone_friends.map.R

class GroupAdapter(private val context: Context, private val onGroupAction: PlaceHolderBinder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: MutableList<Room?> = mutableListOf()
    /**
     * View type for room rows; the footer uses footerViewType, 1.
     */
    private var groupViewType = 0
    private var editMode = false
    private val footerViewType = 1

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == groupViewType) {
            GroupHolder(LayoutInflater.from(context).inflate(R.layout.item_group, group, false))
        } else LoadMoreHolder(LayoutInflater.from(context).inflate(R.layout.item_load_more, group, false))


    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null) {
            footerViewType
        } else groupViewType

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupHolder) {
            val room = items[position]
            val groupName = room!!.name
            holder.view.findViewById<TextView>(R.id.groupName).text = groupName
            // The selected state of the row follows isSharingPending.
            holder.view.isSelected = room.isSharingPending
            holder.view.findViewById<ImageView>(R.id.isAdmin).visibility = if (room.isAdmin || room.isOwner) View.VISIBLE else View.GONE

            // Both branches set the handle and the check-button rule explicitly, because holders
            // are reused across rows and edit mode changes. Edit mode drops the
            // align-to-parent-end rule from the check button; normal mode adds it back.
            if (editMode) {
                holder.view.findViewById<ImageView>(R.id.drag).visibility = View.VISIBLE
                val params = holder.view.findViewById<ImageView>(R.id.checkGroup).layoutParams as RelativeLayout.LayoutParams
                params.removeRule(RelativeLayout.ALIGN_PARENT_END)
                holder.view.findViewById<ImageView>(R.id.checkGroup).layoutParams = params
            } else {
                holder.view.findViewById<ImageView>(R.id.drag).visibility = View.GONE
                val params = holder.view.findViewById<ImageView>(R.id.checkGroup).layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                holder.view.findViewById<ImageView>(R.id.checkGroup).layoutParams = params
            }

            holder.view.findViewById<ImageView>(R.id.checkGroup).setOnClickListener(object : View.OnClickListener {
                // Clears the first room found pending, then marks the room at the position
                // captured at bind time, and redraws every row.
                override fun onClick(view: View) {
                    (items.firstOrNull { it?.isSharingPending == true })?.isSharingPending = false
                    items[position]?.isSharingPending = true
                    notifyDataSetChanged()
                }
            })

            // On ACTION_DOWN the holder is passed to startDrag, so dragging starts from the
            // handle.
            holder.view.findViewById<ImageView>(R.id.drag).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        onGroupAction.startDrag(holder)
                    }
                    // Returning false leaves the touch event to any other handlers.
                    return false
                }

            })

        }

    }

    /**
     * Copies the list and removes the first null, the footer.
     */
    val groupsWithoutFooter: MutableList<Room?> get() {
        val groups = items.toMutableList()
        groups.remove(null)
        return groups
    }

    /**
     * Only notifies the RecyclerView; items itself is not reordered here.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)

    fun setEditMode(b: Boolean) {
        editMode = b
        notifyDataSetChanged()
    }

    /**
     * With refresh false the list is replaced without any notification.
     */
    fun setItems(newList: List<Room?>, addFooter: Boolean = false, refresh: Boolean = true) {
        items = newList.toMutableList()
        if (addFooter) items.add(null)

        if (refresh) notifyDataSetChanged()
    }

    /**
     * Same as the other overload, but notifying is left to the refreshList callback instead of
     * notifyDataSetChanged.
     */
    fun setItems(newList: List<Room?>, addFooter: Boolean = false, refreshList: () -> Unit, refresh: Boolean = true) {
        items = newList.toMutableList()
        if (addFooter) items.add(null)

        if (refresh) refreshList()
    }
}
