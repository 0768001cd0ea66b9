/*
 * Shows speed limits as text rows with "Km" added and reports the tapped value to the
 * OnSpeedLimitClickListener. Assigning speedLimits stores a copy and redraws every row.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import belvidor.find_phone_friends.map.R

class SpeedLimitAdapter(private val context: Context, private val onSpeedLimitItemAction: OnSpeedLimitClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var speedLimits: List<String> = listOf()
        set(tempList) {
            field = tempList.toList() // copy the List
            notifyDataSetChanged()
        }


    /**
     * There is a single row layout, so every position has type 0.
     */
    override fun getItemViewType(position: Int) = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_speed_limit, parent, false)
        return SpeedLimitViewHolder(view)
    }

    override fun getItemCount(): Int = speedLimits.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is SpeedLimitViewHolder) return

        val speedLimit = speedLimits[position]
        // For example, the value "60" is shown as "60Km".
        holder.view.findViewById<TextView>(R.id.speedLimit).text = String.format("%sKm", speedLimit)


        // The raw value string is passed on, not the text shown with "Km".
        holder.view.findViewById<RelativeLayout>(R.id.parentLayout).setOnClickListener {
            onSpeedLimitItemAction.onSpeedLimitClick(speedLimit)
        }

    }
}
