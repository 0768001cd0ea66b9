/*
 * Feeds a RecyclerView with one row per user, showing a profile picture loaded through Picasso,
 * the full name, the battery percentage and a switch for battery alerts. The whole list is swapped
 * through batteryUsers, and each swap redraws every row. Flipping a row's switch hands that row's
 * user to the OnFeedItemListener.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import app.model.User
import belvidor.find_phone_friends.map.R

class BatteryUserAdapter(
    private val context: Context,
    private val onBatteryUserAction: OnFeedItemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The setter keeps its own copy, so later edits to the caller's list do not reach the rows
     * until the property is assigned again.
     */
    var batteryUsers: List<User> = listOf()
        set(tempList) {
            field = tempList.toList() // copy the List
            notifyDataSetChanged()
        }

    /**
     * All rows use one layout, so every position reports the same type.
     */
    override fun getItemViewType(position: Int) = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_user_battery, parent, false)
        return BatteryViewHolder(view)
    }

    override fun getItemCount(): Int = batteryUsers.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is BatteryViewHolder) return
        val user = batteryUsers[position]

        val maxWidth: Int = 100
        val maxheight = 0
        // A height of 0 tells Picasso to scale the height with the width, so the picture keeps its
        // aspect ratio at a width of 100.
        val creator: RequestCreator = Picasso.with(context).load(user.profilePic)
            .placeholder(R.drawable.ic_profilepic_placeholder).resize(maxWidth, maxheight)
        creator.into(holder.view.findViewById<RoundedImageView>(R.id.profilePicture))
        holder.view.findViewById<TextView>(R.id.fullname).text = user.fullname
        holder.view.findViewById<TextView>(R.id.battery).text = "${user.batteryPercentage}%"
        // a recycled view still holds the listener of the previously bound user
        holder.view.findViewById<Switch>(R.id.enableBatteryAlert).setOnCheckedChangeListener(null)
        // The listener was cleared just above, so restoring the saved state here does not report a
        // toggle.
        holder.view.findViewById<Switch>(R.id.enableBatteryAlert).isChecked =
            user.isBatteryPushEnabled

        // Only the bound user is passed on. The new checked value is dropped, so the receiver must
        // work out the state from the user.
        holder.view.findViewById<Switch>(R.id.enableBatteryAlert).setOnCheckedChangeListener { buttonView, isChecked ->
            onBatteryUserAction.onBatteryAlertToggled(user)
        }
    }
}
