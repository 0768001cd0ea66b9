/*
 * Drives a RecyclerView feed from a list of nullable FeedItem entries, where a null entry stands
 * for a load-more footer row. setItems replaces the list, optionally appends that footer and, when
 * a header user was stored by setHeaderData, inserts a user-details row at the top, so
 * setHeaderData has to run before setItems to show up. getItemViewType derives a number from
 * whichever field of an item is filled, onCreateViewHolder maps that number to a holder and
 * layout, and onBindViewHolder binds by holder class. feedItems hands back the content without the
 * footer and header rows.
 */
package adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import dorvevan.SwipeActions
import app.feed.DateViewHolder
import app.feed.FeedPlaceViewHolder
import app.feed.FeedStationaryViewHolder
import app.feed.FeedStatusHolder
import app.feed.FeedTripHolder
import app.feed.UserDetailsHolder
import app.model.FeedItem
import app.model.Room
import app.model.User
import belvidor.find_phone_friends.map.R

class FeedAdapter(private val context: Context, private val onFeedAction: FeedActions) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * May end with a single null, the footer added by setItems.
     */
    private var items: MutableList<FeedItem?> = mutableListOf()
    /**
     * When non-null, setItems turns it into an extra row at index 0.
     */
    private var headerItem: User? = null
    /**
     * Used only when binding the user-details row, passed on to UserDetailsHolder with the room.
     */
    private var secondaryHeaderItem: User? = null
    private var headerGroup: Room? = null


    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                return FeedTripHolder(LayoutInflater.from(context).inflate(R.layout.item_feed_trip_, group, false))
            }

            2 -> {
                return FeedStatusHolder(LayoutInflater.from(context).inflate(R.layout.item_feed_status_, group, false))
            }

            3 -> {
                return FeedPlaceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_feed_place_, group, false))
            }

            4 -> {
                return FeedStationaryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_feed_stationary_, group, false))
            }

            5 -> {
                return DateViewHolder(LayoutInflater.from(context).inflate(R.layout.item_feed_date_, group, false))
            }
            6 -> {
                return UserDetailsHolder(LayoutInflater.from(context).inflate(R.layout.item_user_details, group, false))
            }

        }
        // Every type outside 1 to 6, including 0 for a null item, gets the load-more footer.
        return LoadMoreHolder(LayoutInflater.from(context).inflate(R.layout.item_load_more, group, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // 0: load-more footer, 1: trip, 2: status, 3: place, 4: stationary, 5: date, 6: user details
    override fun getItemViewType(position: Int): Int {

        // Checks run in order, so an item with several fields set takes the first match; for
        // example an item with both feedPlace and feedStatus gives 3, not 2. An item with none of
        // these fields falls through to 5, a date row.
        val viewType = when {
            items[position] == null -> 0
            items[position]?.feedTrip != null -> 1
            items[position]?.feedPlace != null -> 3
            items[position]?.feedStatus != null -> 2
            items[position]?.feedStationary != null -> 4
            items[position]?.user != null -> 6
            else -> 5
        }
        return viewType

    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FeedTripHolder) {
            // The non-null assertion holds because only the footer is null, and it always gets a
            // LoadMoreHolder.
            val feedTrip = items[position]!!.feedTrip
            feedTrip?.let { holder.bind(context, it, onFeedAction) }
        } else if (holder is FeedStatusHolder) {
            val feedStatus = items[position]!!.feedStatus
            feedStatus?.let { holder.bind(context, it, onFeedAction) }
        } else if (holder is FeedPlaceViewHolder) {
            val feedPlace = items[position]!!.feedPlace
            feedPlace?.let { holder.bind(context, it, onFeedAction) }
        } else if (holder is FeedStationaryViewHolder) {
            val feedStationary = items[position]!!.feedStationary
            feedStationary?.let { holder.bind(context, it, onFeedAction) }
        } else if (holder is DateViewHolder) {
            val feedTime = items[position]!!.feedTime
            // A date row whose feedTime is null is left unbound.
            feedTime?.let { holder.bindDate(context, it) }
        } else if (holder is UserDetailsHolder) {
            val user = items[position]!!.user
            user?.let {
                // Swipe delete and leave are forwarded as onGroupDeleted and onMemberRemoved.
                holder.bindUserDetails(it, secondaryHeaderItem, headerGroup, object : SwipeActions {
                    override fun onDelete() {
                        onFeedAction.onGroupDeleted()
                    }

                    override fun onLeave() {
                        onFeedAction.onMemberRemoved()
                    }
                })
            }

        }
    }

/**
 * Only stores the values and does not notify; they take effect on the next setItems call.
 */
fun setHeaderData(headerItem:User?=null,secondaryHeaderItem:User?=null,headerGroup:Room?=null){
    this.headerItem=headerItem
    this.secondaryHeaderItem=secondaryHeaderItem
    this.headerGroup=headerGroup
}
    /**
     * Works on a copy; remove(null) takes out the first null, which is the footer, and then a
     * leading user row is dropped. For example [header, a, b, null] gives [a, b].
     */
    val feedItems: MutableList<FeedItem?> get() {
        val feedItems = items.toMutableList()
        feedItems.remove(null)
        if (feedItems.size > 0) {
            if (feedItems[0]?.user != null) {
                feedItems.removeAt(0)
            }
        }

        return feedItems
    }
/**
 * The footer is appended before the header row is inserted, so the header lands at 0 and the
 * footer stays last. For example [a, b] with addFooter and a header user gives [header, a, b,
 * null], four rows.
 */
fun setItems(newList: List<FeedItem?>, addFooter: Boolean=false){
    items =newList.toMutableList()
    if (addFooter)
        items.add(null)
  headerItem?.let {
      // Only user is set, so getItemViewType reports 6 for this row.
      var menuItems = FeedItem()
      menuItems.user =headerItem
      items.add(0,menuItems)
  }

    notifyDataSetChanged()
}

}
