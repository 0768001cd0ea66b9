/*
 * Shows a paged feed for one group in a RecyclerView, loading pages from ApiClient.getFeed with
 * lastFeedId as the page cursor. Because the instance is retained, the adapter and the paging
 * fields outlive the view, so onCreateView fetches the first page only while the adapter's list is
 * empty. Scrolling to the end loads the next page. Swipe-to-refresh cancels the running call,
 * clears the list and both cursors, then fetches again. Each page goes through filterByDay, which
 * inserts day header items, and is then appended to the adapter's list. The loading flag keeps
 * scroll-triggered fetches from overlapping.
 */
package app.fragments

import adapters.FeedActions
import adapters.FeedAdapter
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import app.model.ApiResponse
import app.model.FeedItem
import app.model.FeedPage
import app.model.StationaryFeed
import app.model.TripFeed
import app.userstats.DialogHelper
import connection.ApiClient
import connection.JsonCallback
import retrofit2.Call
import belvidor.common.ui.R.id as Id
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import utilities.handleResponse

class FeedsFragment : BaseFragment(), View.OnClickListener {

    /**
     * Created once and kept across view recreation; it holds the whole accumulated list, header
     * items included.
     */
    private var feedAdapter: FeedAdapter? = null

    /**
     * Set at the start of fetchFeeds and cleared in both callbacks; the scroll listener returns
     * early while it is true.
     */
    private var loading: Boolean = false

    /**
     * The latest request, kept so that a refresh can cancel it before it starts a new one.
     */
    private var call: Call<ApiResponse<FeedPage>>? = null

    // "-1" means there are no more pages to load
    private var lastFeedId: String = "0"

    /**
     * Day string of the last feed that filterByDay has seen. It is kept across pages, so a page
     * that continues the previous page's day gets no second header; an empty value forces a header
     * before the first item.
     */
    private var lastFeedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps these fields across configuration changes, so a recreated view reuses the existing
        // adapter instead of refetching.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_feeds, container, false)!!

        // The argument is required; if the fragment has no arguments, the !! throws.
        val selectedGroupId = arguments!!.getString("selectedGroupId")

        if (feedAdapter == null) {
            feedAdapter = FeedAdapter(context!!, object : FeedActions {
                // Both taps serialize the model to JSON and pass it to the host activity, which is
                // assumed to be MainActivity.
                override fun onFeedTripSelected(feedTrip: TripFeed) {
                    (activity as MainActivity).showFullMapTripFragment(feedTrip.toJson())
                }

                override fun onFeedStationarySelected(feedStationary: StationaryFeed) {
                    (activity as MainActivity).showFullMapStationaryFragment(feedStationary.toJson())
                }
            })
        }

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(Id.recyclerView).layoutManager = linearLayoutManager
        view.findViewById<RecyclerView>(Id.recyclerView).adapter = feedAdapter
        view.findViewById<RecyclerView>(Id.recyclerView).addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                    }

                    // Loads the next page only when no request is running, more pages exist, and
                    // linearLayoutManager.findLastVisibleItemPosition() equals the item count.
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (loading)
                            return

                        if (lastFeedId == "-1")
                            return

                        // With 20 entries in feedItems, the fetch runs only when the last visible
                        // position is 20; positions 0 through 19 return early.
                        val lastItem = linearLayoutManager.findLastVisibleItemPosition()
                        if (feedAdapter == null || feedAdapter!!.feedItems == null ||
                                lastItem != feedAdapter!!.feedItems!!.size)
                            return

                        fetchFeeds(selectedGroupId)
                    }
                })

        // First display only: the list is reset, the cursor is set back to the first page and
        // loading starts. The !! throws if the adapter has no list.
        if (feedAdapter != null && feedAdapter!!.feedItems!!.size == 0) {
            feedAdapter!!.setItems(ArrayList(), true)
            lastFeedId = "0"
            fetchFeeds(selectedGroupId)
        }

        view.findViewById<SwipeRefreshLayout>(Id.swiperefresh)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() {
                        // The earlier request is cancelled before the list is cleared and a new
                        // first page is requested.
                        if (call != null) {
                            call!!.cancel()
                        }

                        feedAdapter?.setItems(ArrayList(), false)
                        lastFeedId = "0"
                        // Clearing the day makes the first item of the refreshed list get a header
                        // again.
                        lastFeedDate = ""
                        fetchFeeds(selectedGroupId)
                    }
                })

        view.findViewById<ImageView>(Id.back).setOnClickListener(this)

        return view
    }

    override fun onClick(v: View?) {
        // Only the back image is handled; any other view is ignored.
        if (v == view?.findViewById<ImageView>(Id.back)) {
            activity!!.onBackPressed()
        }
    }

    /**
     * Requests the page after lastFeedId and stores the call so that it can be cancelled.
     */
    private fun fetchFeeds(groupId: String) {
        loading = true
        call = ApiClient.getFeed(groupId, null, lastFeedId, null, object : JsonCallback {
            override fun onFailure(data: Any?) {
                // A failure carrying true empties the list. Any other failure shows a retry dialog
                // that repeats the fetch with the same group and cursor, and it also updates the
                // placeholder and stops the spinner.
                if (data is Boolean && data == true) {
                    feedAdapter?.setItems(ArrayList())
                } else {
                    DialogHelper.showNoInternetDialog(context, true) { fetchFeeds(groupId) }
                    updateEmptyState()
                    view?.findViewById<SwipeRefreshLayout>(Id.swiperefresh)?.isRefreshing = false
                }
                loading = false
            }

            override fun onSuccess(data: Any?) {
                // The retry dialog appears only when noInternet is set; otherwise the error
                // adds nothing to the list.
                val (isError, noInternet) = handleResponse(context, data as ApiResponse<FeedPage>)
                // On an error the list is left unchanged; the placeholder, the flag and the
                // spinner are still updated below.
                if (isError) {
                    if (noInternet) {
                        DialogHelper.showNoInternetDialog(context, true) { fetchFeeds(groupId) }
                    }
                } else {
                    // hasNext and, when it is true, nextPage must be present, or the !! throws.
                    val hasNext = data.data!!.hasNext!!
                    // This is the adapter's own list. It is extended in place and then handed back
                    // through setItems.
                    var currentFeeds: MutableList<FeedItem?>? = feedAdapter?.feedItems
                    var lastDate: String? = null
                    val groupedFeeds = ArrayList<FeedItem>()

                    data.data!!.feeds!!.forEach { item ->
                        val dateFormat = SimpleDateFormat("yyyy-mm-dd")
                        val itemDate = dateFormat.format(Date())

                        if (lastDate != null && lastDate != itemDate) {
                            lastDate = itemDate

                           val feedItem = FeedItem()
                            feedItem.feedTime = item.feedTime


                            groupedFeeds.add(feedItem)
                        }

                        groupedFeeds.add(item)
                    }

                    // The new page, with its headers, goes after the existing items. If there is
                    // no adapter list, nothing is stored.
                    if (currentFeeds != null) {
                        currentFeeds.addAll(filterByDay(data.data!!.feeds!!))
                    }

                    if(feedAdapter != null) {
                        feedAdapter?.setItems(currentFeeds as MutableList<FeedItem?>, hasNext)
                    }
                    // The cursor for the next scroll load, or the stop value when the server
                    // reports no more pages.
                    lastFeedId = if (hasNext) data.data!!.nextPage!! else "-1"
                }
                updateEmptyState()
                loading = false
                view?.findViewById<SwipeRefreshLayout>(Id.swiperefresh)?.isRefreshing = false
            }
        })
    }

    /**
     * The placeholder shows only for a list that exists and is empty. A null adapter or list
     * compares as null, not 0, so the placeholder is hidden.
     */
    private fun updateEmptyState() {
        if (feedAdapter?.feedItems?.size == 0) {
            view?.findViewById<RelativeLayout>(Id.noFeedsLayout)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<RelativeLayout>(Id.noFeedsLayout)?.visibility = View.GONE
        }
    }

    // Inserts a date header item before the first feed of each new day
    private fun filterByDay(feeds: List<FeedItem>): List<FeedItem> {
        val filtered = ArrayList<FeedItem>()
        feeds.forEachIndexed { index, item ->
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            // feedTime is epoch milliseconds formatted as a local calendar day, and a null value
            // throws. For example, with lastFeedDate empty, feeds A and B on day 1 and C on day 2
            // give [H1, A, B, H2, C], where each header is a bare FeedItem carrying only the
            // copied feedTime. lastFeedDate ends at day 2, so a next page that starts on day 2
            // begins without a header.
            val feedDate = dateFormat.format(java.sql.Date(item.feedTime!!))

            if (lastFeedDate != feedDate) {
                lastFeedDate = feedDate

                val feedItem = FeedItem()
                feedItem.feedTime = item.feedTime


                filtered.add(feedItem)
            }

            filtered.add(item)
        }
        return filtered
    }
}
