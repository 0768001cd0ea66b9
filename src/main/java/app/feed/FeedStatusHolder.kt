/*
 * Fills one recycled list row with a status entry from the feed. Each bind call looks up the row's
 * child views again, loads the status icon through Picasso and the profile picture through Glide,
 * and writes the name, battery, relative time, clock time and decoded status text. It then
 * attaches a click listener that hands the same entry to the FeedActions callback. Nothing is
 * cached between calls, so each bind overwrites what the previous item left in the row.
 */
package app.feed

import adapters.FeedActions
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.model.StatusFeed
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.sql.Date
import java.text.SimpleDateFormat
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2

class FeedStatusHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(context: Context, feedStatus: StatusFeed, onFeedAction: FeedActions) {

        //set status image
        Picasso.with(context)
                .load(feedStatus.getStatusImageOrDefault())
                .into(itemView.findViewById<ImageView>(Resources2.Id.statusIcon))

        //set profile image
        Glide.with(context)
                .load(feedStatus.getUserProfilePictureOrDefault())
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)
                .into(itemView.findViewById<RoundedImageView>(Resources2.Id.profilePicture))

        //set user name
        val userNameTv = itemView.findViewById<TextView>(Resources2.Id.userName)
        userNameTv.setText(feedStatus.userFullname)

        //set battery percentage
        val battery = itemView.findViewById<TextView>(Resources2.Id.battery)
        battery.setText(feedStatus.batteryPercentage.toString() + "%")

        //set relative time
        val time = feedStatus.time!!.toLong()
        // Measured against the clock at bind time, so the text is not refreshed while the row
        // stays on screen.
        val relativeTimeStr = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
        val dateTv = itemView.findViewById<TextView>(Resources2.Id.date)
        dateTv.setText(relativeTimeStr)

        //set time
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        val statusDate = Date(time)
        val timeTv = itemView.findViewById<TextView>(Resources2.Id.time)
        timeTv.setText(simpleDateFormat.format(statusDate))

        //set status text
        val statusTv = itemView.findViewById<TextView>(Resources2.Id.status)
        statusTv.setText(utilities.urlDecode(feedStatus.status!!))

        //set click listener
        val parentLayout = itemView.findViewById<LinearLayout>(Resources2.Id.parentLayout)
        // A new listener is made on every bind and captures this entry, so a recycled row reports
        // the item it currently shows.
        parentLayout.setOnClickListener(FeedStatusClickListener(onFeedAction, feedStatus))

    }

    private class FeedStatusClickListener constructor(private val onFeedAction: FeedActions, private val feedStatus: StatusFeed) : View.OnClickListener {

        override fun onClick(v: View?) {
            onFeedAction.onFeedStatusSelected(feedStatus)
        }
    }
}
