/*
 * Fills one recycled list row with a trip entry from the feed. bind writes the map image, profile
 * picture, name, battery, how long ago the trip started, its start and end clock times, its mode
 * and its total duration. It then picks the activity icon and shows either the top speed or the
 * step count, depending on the mode. The speed display is reset to its default before that choice,
 * so a row reused from a walking or running trip does not keep the speedometer hidden. The click
 * listener forwards the bound trip to FeedActions.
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
import app.model.TripFeed
import app.userstats.DurationFormatter
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.sql.Date
import java.text.SimpleDateFormat
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2

class FeedTripHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

    fun bind(context: Context, feedTrip: TripFeed, onFeedAction: FeedActions) {

        //set map image
        Picasso.with(context)
                .load(feedTrip.tripImageOrDefault)
                .into(itemView.findViewById<ImageView>(Resources2.Id.map))

        //set profile image
        Glide.with(context)
                .load(feedTrip.userProfilePictureOrDefault)
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)
                .into(itemView.findViewById<RoundedImageView>(Resources2.Id.profilePicture))

        //set user name
        val userNameTv = itemView.findViewById<TextView>(Resources2.Id.userName)
        userNameTv.setText(feedTrip.userFullname)

        //set battery percentage
        val battery = itemView.findViewById<TextView>(Resources2.Id.battery)
        battery.setText(feedTrip.batteryPercentage.toString() + "%")

        //set relative time
        val startTime = feedTrip.startTime!!.toLong()
        val relativeTimeStr = DateUtils.getRelativeTimeSpanString(startTime, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
        val dateTv = itemView.findViewById<TextView>(Resources2.Id.date)
        dateTv.setText(relativeTimeStr)

        //set trip time
        val simpleDateFormat = SimpleDateFormat("hh:mm a")
        // Converts startTime again. Both Dates feed the time range and DurationFormatter below.
        val tripStartTime = Date(feedTrip.startTime!!.toLong())
        val tripEndTime = Date(feedTrip.endTime!!.toLong())
        val tripTimeTv = itemView.findViewById<TextView>(Resources2.Id.tripTime)
        // A trip from 09:15 to 10:40 shows as "09:15 AM - 10:40 AM".
        tripTimeTv.setText(String.format("%s - %s", simpleDateFormat.format(tripStartTime), simpleDateFormat.format(tripEndTime)))

        //set trip name
        val tripNameTv = itemView.findViewById<TextView>(Resources2.Id.tripName)
        tripNameTv.setText(feedTrip.mode)

        //set total trip duration
        val durationTv = itemView.findViewById<TextView>(Resources2.Id.tripTotalTime)
        durationTv.setText(String.format("(%s)", DurationFormatter.formatDuration(tripStartTime, tripEndTime)))

        // This is the default for every mode: the speedometer is shown and the top speed reads
        // like "42 Km/h". Walking and running overwrite both below.
        itemView.findViewById<ImageView>(Resources2.Id.speedometer).setVisibility(View.VISIBLE)
        itemView.findViewById<TextView>(Resources2.Id.speed).setText(String.format("%s Km/h", feedTrip.topSpeed))
        //change icons depending on trip type
        when (feedTrip.mode) {
            "walking" -> {
                itemView.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_walking)
                itemView.findViewById<ImageView>(Resources2.Id.speedometer).setVisibility(View.GONE)
                // The step count replaces the speed, so steps of 1200 give "1200" followed by the
                // localized steps string.
                itemView.findViewById<TextView>(Resources2.Id.speed).setText(String.format("%s %s", feedTrip.steps, context.getString(R.string.steps)))
            }
            "running" -> {
                itemView.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_jogging)
                itemView.findViewById<ImageView>(Resources2.Id.speedometer).setVisibility(View.GONE)
                itemView.findViewById<TextView>(Resources2.Id.speed).setText(String.format("%s %s", feedTrip.steps, context.getString(R.string.steps)))
            }
            "automotive" -> itemView.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_volks_car)
            "stationary" -> itemView.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_stationary)
        }

        // A new listener is made on every bind and captures this trip, so a recycled row reports
        // the trip it currently shows.
        val parentLayout = itemView.findViewById<LinearLayout>(Resources2.Id.parentLayout)
        parentLayout.setOnClickListener(FeedTripClickListener(onFeedAction, feedTrip))
    }

    private class FeedTripClickListener constructor(private val onFeedAction: FeedActions, private val feedTrip: TripFeed) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Trips report through onFeedTripSelected, while status rows use onFeedStatusSelected.
            onFeedAction.onFeedTripSelected(feedTrip)
        }
    }
}
