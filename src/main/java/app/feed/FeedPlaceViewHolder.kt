/*
 * Binds one place arrival or departure feed entry to a recycled row view. bind loads the map image
 * and the profile picture through two image loaders, writes the user name and battery text, shows
 * a relative time and a clock time, and picks the enter or exit icon and phrase. The phrase is
 * rendered with the place name in bold. Every call replaces the row's click listener with a new
 * PlaceClickListener, so a recycled row reports the item most recently bound to it.
 */
package app.feed

import adapters.FeedActions
import android.content.Context
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.sql.Date
import java.text.SimpleDateFormat
import app.model.PlaceFeed
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2.Id

class FeedPlaceViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(
        context: Context,
        feedPlace: PlaceFeed,
        onFeedAction: FeedActions
    ) {
        // Image loads run asynchronously, so bind returns before the pictures appear; the profile
        // picture is cropped to 100 by 100 and shows the placeholder until it loads.
        Picasso.with(context)
            .load(feedPlace.getPlaceImageOrDefault())
            .into(itemView.findViewById<ImageView>(Id.map))
        Glide.with(context)
            .load(feedPlace.getUserProfilePictureOrDefault())
            .asBitmap()
            .override(100, 100)
            .centerCrop()
            .placeholder(R.drawable.ic_profilepic_placeholder)
            .into(itemView.findViewById<RoundedImageView>(Id.profilePicture))
        itemView.findViewById<TextView>(Id.userName).text = feedPlace.userFullname
        itemView.findViewById<TextView>(Id.battery).text = feedPlace.batteryPercentage + "%"
        // time must be non-null; a null throws here, and nothing in bind catches it.
        val unformattedDate = feedPlace.time!!.toLong()
        // The relative text is measured against the clock at bind time with one-second resolution,
        // so a time 90 000 ms old reads as about one minute ago. It does not change until the row
        // is bound again.
        val date = DateUtils.getRelativeTimeSpanString(
            unformattedDate, System.currentTimeMillis(),
            DateUtils.SECOND_IN_MILLIS
        )
            .toString()
        itemView.findViewById<TextView>(Id.date).text = date
        // hh:mm a is a 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM, in the
        // default time zone and locale.
        val sdf = SimpleDateFormat("hh:mm a")
        val formattedDate = Date(unformattedDate)
        itemView.findViewById<TextView>(Id.time).text = sdf.format(formattedDate)
        val separator: String
        // Only the exact value enter_place counts as an arrival; any other value, including null,
        // is shown as leaving.
        if (feedPlace.arrivalType == "enter_place") {
            itemView.findViewById<ImageView>(Id.statusIcon)
                .setImageResource(R.drawable.ic_time_arrive)
            separator = context.getString(R.string.entered_place)
        } else {
            itemView.findViewById<ImageView>(Id.statusIcon)
                .setImageResource(R.drawable.ic_time_left)
            separator = context.getString(R.string.exited_place)
        }
        // The fromHtml overload that takes a mode flag exists from API 24, and older devices use
        // the one-argument form. Both wrap only the place name in b tags, so the phrase stays
        // plain and the name is bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            itemView.findViewById<TextView>(Id.text).text = (Html.fromHtml(
                String.format(
                    "%s <b>%s</b>",
                    separator, feedPlace.placeName
                ),
                Html.FROM_HTML_MODE_LEGACY
            )
                    )
        } else {
            itemView.findViewById<TextView>(Id.text).text = (Html.fromHtml(
                String.format(
                    "%s <b>%s</b>",
                    separator, feedPlace.placeName
                )
            )
                    )
        }
        // The listener sits on the whole parent layout, so a tap anywhere on the row is reported.
        itemView.findViewById<LinearLayout>(Id.parentLayout)
            .setOnClickListener(
                PlaceClickListener(
                    onFeedAction,
                    feedPlace
                )
            )
    }

    /**
     * Keeps the PlaceFeed given at bind time, so a later tap forwards exactly that item to
     * onFeedPlaceSelected.
     */
    private class PlaceClickListener(
        private val onFeedAction: FeedActions,
        private val feedPlace: PlaceFeed
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            onFeedAction.onFeedPlaceSelected(feedPlace)
        }
    }
}
