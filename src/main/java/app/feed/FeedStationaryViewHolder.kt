/*
 * Binds one stationary feed entry, a span during which the user stayed at one address, to a
 * recycled row view. bind loads the profile picture and shows the name, the battery text, a
 * relative time taken from the span's start, the start and end clock times and the address. It
 * then builds a headline from a localized prefix and the span's duration in bold. The click
 * listener is replaced on every bind, so taps report the item most recently bound to the row.
 */
package app.feed

import adapters.FeedActions
import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import java.sql.Date
import java.text.SimpleDateFormat
import app.model.StationaryFeed
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2.Id
import app.userstats.DurationFormatter

class FeedStationaryViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(
        context: Context,
        feedStationary: StationaryFeed,
        onFeedAction: FeedActions
    ) {
        Glide.with(context)
            .load(feedStationary.getUserProfilePictureOrDefault())
            .asBitmap()
            .override(100, 100)
            .centerCrop()
            .placeholder(R.drawable.ic_profilepic_placeholder)
            .into(itemView.findViewById<RoundedImageView>(Id.profilePicture))
        itemView.findViewById<TextView>(Id.userName)
            .text = feedStationary.userFullname
        itemView.findViewById<TextView>(Id.battery).text = feedStationary.batteryPercentage + "%"
        // The relative age comes from startTime, not endTime, so an entry that ended recently
        // still reads as old if it began long ago. It is computed against the clock at bind time.
        val date = DateUtils.getRelativeTimeSpanString(
            feedStationary.startTime!!.toLong(),
            System.currentTimeMillis(),
            DateUtils.SECOND_IN_MILLIS
        )
            .toString()
        itemView.findViewById<TextView>(Id.date).text = date
        val unformattedDate = feedStationary.startTime!!.toLong()
        val depature = Date(unformattedDate)
        // startTime and endTime must both be non-null; either one missing throws, and nothing in
        // bind catches it.
        val unformattedDateTwo = feedStationary.endTime!!.toLong()
        val arrival = Date(unformattedDateTwo)
        // hh:mm a is a 12-hour clock with an AM/PM marker in the default time zone, so 09:30 and
        // 21:30 show as 09:30 AM and 09:30 PM.
        val sdf = SimpleDateFormat("hh:mm a")
        itemView.findViewById<TextView>(Id.startTime).text = sdf.format(depature)
        itemView.findViewById<TextView>(Id.endTime).text = sdf.format(arrival)
        itemView.findViewById<TextView>(Id.address).text = feedStationary.address
        // formatDuration receives the same two Dates printed above, so the bold duration matches
        // the shown start and end times. The API 24 check only chooses which fromHtml overload
        // runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.findViewById<TextView>(Id.text)
                .text = (Html.fromHtml(
                String.format(
                    "%s <b>%s</b>",
                    context.getString(R.string.stationary_for),
                    DurationFormatter.formatDuration(
                        depature,
                        arrival
                    )
                ),
                Html.FROM_HTML_MODE_LEGACY
            )
                    )
        } else {
            itemView.findViewById<TextView>(Id.text)
                .text = Html.fromHtml(
                String.format(
                    "%s <b>%s</b>",
                    context.getString(R.string.stationary_for),
                    DurationFormatter.formatDuration(depature, arrival)
                )
            )
        }
        // Attached to the parent layout, so a tap anywhere on the row forwards this entry to
        // onFeedStationarySelected.
        itemView.findViewById<LinearLayout>(Id.parentLayout)
            .setOnClickListener(StationaryClickListener(onFeedAction, feedStationary))
    }

    private class StationaryClickListener(
        private val onFeedAction: FeedActions,
        private val feedStationary: StationaryFeed
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            onFeedAction.onFeedStationarySelected(feedStationary)
        }
    }
}
