/*
 * Shows a list of StateHolder time slots with null entries added at both ends, their count derived
 * from half the screen width. setItems copies the list and adds paddingCount nulls on each side;
 * getItemViewType maps nulls to the empty-space holder and other entries to the time holder, whose
 * text and selected state come from label and isEnabled. setSelectedPosition marks one entry
 * enabled and rebinds every row.
 */
package dorvevan

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.model.StateHolder
import belvidor.resources.Resources2
import belvidor.find_phone_friends.map.R
import utilities.dpToPx

class TimeSlotAdapter(private val context: Context, private val onTimeAction: TimeActionCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: MutableList<StateHolder?> = mutableListOf()
    private val timeViewType = 1
    private var emptyViewType = 0
    /**
     * Stored as given to setSelectedPosition; getPaddedSelectedPosition adds paddingCount to it.
     */
    private var selectedPosition = 0
    private var paddingCount: Int

    init {

        val metrics = DisplayMetrics()
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // Throws ClassCastException unless the context is an Activity; uses integer division, e.g.
        // half width 540 and dpToPx(40) of 120 give 4 padding slots per side.
        paddingCount = ((metrics.widthPixels / 2) / dpToPx(40))

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == timeViewType) {
            TimeSectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_time_section, parent, false))
        } else {
            EmptySpaceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_empty_space, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {

        return if (items[position] == null) {
            emptyViewType
        } else {
            timeViewType
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is TimeSectionViewHolder) {

            val stateHolder = items[position]
            holder.getView().findViewById<TextView>(Resources2.Id.time).text = stateHolder?.label.toString()
            // Only non-null entries reach here, since nulls get the empty type, so the !! holds;
            // isEnabled becomes the view's selected state.
            holder.getView().isSelected = stateHolder?.isEnabled!!

        }

    }

    fun getNonNullItems(): List<StateHolder> {
        // Drops the padding nulls, leaving only the real slots in order.
        return items.filterNotNull()
    }

    fun getAllItems(): List<StateHolder?> {
        // Returns a copy that keeps the padding nulls, so changes to it do not reach the adapter.
        return items.toMutableList()
    }

    fun setItems(newList: List<StateHolder?>) {
        items = newList.toMutableList()

        // Pad both ends of the list with empty slots
        for (i in 0 until paddingCount) {
            // Each pass inserts one null at the front and one at the end; e.g. 3 slots with
            // paddingCount 4 become 11 entries.
            items.add(0, null)
            items.add(null)
        }

        notifyDataSetChanged()

    }

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        for (i in 0 until items.size) {
            // Compares against indices of the padded list; null padding entries are skipped by the
            // safe call.
            items[i]?.isEnabled = i == position
        }
        notifyDataSetChanged()
    }

    fun getPaddedSelectedPosition(): Int {
        // E.g. a selected position of 2 with paddingCount 4 gives 6.
        return selectedPosition + paddingCount
    }

    fun getSelectedPosition() = selectedPosition

}
