/*
 * Inflates a bottom sliding panel that holds a horizontal row of group members and a paged feed
 * list, and loads both from ApiClient for the selected group. selectGroup drives the flow: it
 * resets or restores the members and feeds, then calls loadGroupUsers and fetchFeeds. After each
 * member load a refresh is rescheduled on the Handler every autoRefreshInterval, while the loading
 * flag keeps one member request in flight. Feed pages arrive in FeedsResponseCallback, which
 * appends them with date headers, advances feedsPage and clears feedsLoading. setMyUser must be
 * called before a member can be selected, and user events are forwarded to the MapActionsListener.
 */
package dorvevan

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import adapters.FeedActions
import adapters.FeedAdapter
import animation.AnimatorHelper
import app.model.ApiResponse
import app.model.FeedItem
import app.model.FeedPage
import app.model.Room
import app.model.StationaryFeed
import app.model.TripFeed
import app.model.User
import app.model.UserList
import com.google.gson.Gson
import com.wunderlist.slidinglayer.SlidingLayer
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper.showNoInternetDialog
import java.sql.Date
import java.text.SimpleDateFormat
import belvidor.find_phone_friends.map.R
import utilities.getPreference
import utilities.handleResponse

class CustomBottomSlidingMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
                    : LinearLayout(context, attrs, defStyle) {

    /**
     * Gets isOwner and isAdmin copied from the selected group on each member load;
     * onMemberSelected dereferences it with !!.
     */
    private var myUser: User? = null
    private var autoRefreshInterval: Long = 0
    /**
     * Members from the last successful load, kept only if their latitude is non-empty; when it is
     * empty, a failed load shows the no-internet dialog instead of retrying quietly.
     */
    private var groupUsers: MutableList<User> = ArrayList()
    private val handler = Handler()
    /**
     * Posted after each member load. When shouldUpdateGroupUsers is false it does nothing and
     * posts nothing, so the refresh cycle ends.
     */
    private var refreshRunnable: Runnable? = Runnable { if (shouldUpdateGroupUsers) loadGroupUsers() }
    /**
     * Set while a member request runs; loadGroupUsers returns early while it is true.
     */
    private var loading = false
    private var selectedGroup: Room? = null
    /**
     * When false, a successful load leaves the member row unchanged, though the next refresh is
     * still scheduled.
     */
    var shouldUpdateAutomaticallyGroupUsers = false
    var shouldUpdateGroupUsers = false
    private var feedsAdapter: FeedAdapter? = null
    /**
     * Holds only restored feed items; selectGroup(firstTimeLoad = false) hands them to the adapter
     * and then empties the list.
     */
    private var feeds: MutableList<FeedItem?> = ArrayList()
    /**
     * "0" requests the first page, "-1" means no pages remain, and any other value is the next
     * page token from the server.
     */
    private var feedsPage = ""
    /**
     * The yyyy-MM-dd day of the last header added; it is reset to "" on clear so the first item of
     * a new list always gets a header.
     */
    private var lastDate = ""
    private var feedsLoading = false
    // The feed request in flight; a later one from the first page replaces it and drops its answer.
    private var feedsRequest: JsonCallback? = null
    private var actions: MapActionsListener? = null
    private var contentView: View? = null

    init {
        val refreshTime = getPreference(this.context!!, "realtime_auto_refresh_update") as String
        // The preference holds seconds as a string and Handler delays take milliseconds, so "30"
        // gives 30000; an unset preference ("") gives 30 s.
        autoRefreshInterval = (refreshTime.toLongOrNull() ?: 30) * 1000
        shouldUpdateAutomaticallyGroupUsers = true
        shouldUpdateGroupUsers = true
        feedsPage = "0"
        lastDate = ""
        inflateView()
    }

    /**
     * Wraps the parent state under "superState" beside JSON copies of the members and feed items,
     * so onRestoreInstanceState can unwrap it.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putString("groupUsers", Gson().toJson(groupUsers))
        bundle.putString("feeds", Gson().toJson(feedsAdapter?.feedItems))
        bundle.putString("feedsPage", feedsPage)
        return bundle
    }

    /**
     * Restored lists are not shown here; selectGroup with firstTimeLoad false pushes them to the
     * views.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var realState = state
        if (state is Bundle) {
            val restoredUsers = Gson().fromJson<Array<User>>(state.getString("groupUsers"), Array<User>::class.java)
            groupUsers = restoredUsers.toMutableList()
            val restoredFeeds = Gson().fromJson<Array<FeedItem?>>(state.getString("feeds"), Array<FeedItem?>::class.java)
            feeds = restoredFeeds.toMutableList()
            feedsPage = state.getString("feedsPage")
            // The parent gets back only its own nested state, not the Bundle built here.
            realState = state.getParcelable("superState")
        }
        super.onRestoreInstanceState(realState)
    }

    private fun inflateView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        contentView = inflater.inflate(R.layout.custom_bottom_sliding_menu, null)
        // Runs after inflation because it looks up the views inside contentView.
        setUpViews()
        // Each branch resets the feed to page "0" before fetching, so the fetch goes ahead even if
        // another feed request is still running.
        contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.setMemberActions(object: MemberActions {
            override fun onMemberSelected(selectedUser: User) {
                feedsAdapter?.setHeaderData(selectedUser, myUser!!, selectedGroup)
                clearFeeds()
                fetchFeeds(selectedGroup?.id, selectedUser.id)
                actions?.onUserSelected(selectedUser)
            }

            override fun onClear() {
                feedsAdapter?.setHeaderData()
                clearFeeds()
                fetchFeeds(selectedGroup?.id)
                actions?.onSelectionCleared()
            }

            override fun onInviteMembers() {
                actions?.onInviteMembers()
            }
        })
        addView(contentView)
    }

    private fun setUpViews() {
        val feedLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val feedActions = object : FeedActions {
            override fun onFeedTripSelected(feedTrip: TripFeed) {
                actions?.onTripSelected(feedTrip)
            }

            override fun onFeedStationarySelected(feedStationary: StationaryFeed) {
                actions?.onLocationSelected(feedStationary)
            }

            override fun onGroupDeleted() {
                actions?.onGroupDeleted()
            }

            override fun onMemberRemoved() {
                actions?.onMemberRemoved()
            }
        }

        feedsAdapter = FeedAdapter(context, feedActions)
        contentView?.findViewById<RecyclerView>(R.id.feedsRecyclerView)?.layoutManager = feedLayoutManager
        contentView?.findViewById<RecyclerView>(R.id.feedsRecyclerView)?.adapter = feedsAdapter
        contentView?.findViewById<RecyclerView>(R.id.feedsRecyclerView)?.isNestedScrollingEnabled = false
        // Every scroll state change re-checks the position, and no new page is requested while
        // feedsLoading is set or feedsPage is "-1".
        contentView?.findViewById<RecyclerView>(R.id.feedsRecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}

            // Loads the next feeds page once the list has been scrolled to its end
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val loadMore = !feedsLoading && (feedsPage != "-1")
                if (loadMore) {
                    // The check counts only positions past the feed items: with 20 items it fires
                    // once position 20 or later is fully visible.
                    val totalItemCount = feedLayoutManager.findLastCompletelyVisibleItemPosition()
                    if (totalItemCount >= feedsAdapter?.feedItems?.size!!) {
                        // The default userId keeps paging under the member currently selected, if
                        // any.
                        fetchFeeds(selectedGroup?.id)
                    }
                }
            }
        })
        contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)?.setSlidingEnabled(true)
        contentView?.findViewById<RelativeLayout>(R.id.handlerLayout)?.visibility = View.VISIBLE
        // clearFeeds(false) sets the page back to "0", so the refresh proceeds while a feed
        // request is in flight; FeedsResponseCallback stops the spinner.
        contentView?.findViewById<CustomRefreshButton>(R.id.customRefreshButton)?.setCustomRefreshButtonAction(object : TapListener {
            override fun onTap() {
                clearFeeds(false)
                fetchFeeds(selectedGroup?.id)
                loadGroupUsers()
            }
        })
    }

    /**
     * The default userId is read when the call is made: the selected member's id, or whatever the
     * member row returns when nobody is selected.
     */
    private fun fetchFeeds(groupId: String?, userId: String? = contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.getSelectedUserId()) {
        // With a null group nothing is requested. The flag set below is cleared only by
        // FeedsResponseCallback, on success or failure. After clearFeeds a fetch starts over even
        // while another request runs.
        if ((!feedsLoading || feedsPage == "0") && groupId != null) {
            contentView?.findViewById<RelativeLayout>(R.id.feedsLayout)?.visibility = View.VISIBLE
            // Fetching expands the parent layout to full height.
            setParentLayoutHeight(LinearLayout.LayoutParams.MATCH_PARENT)
            feedsLoading = true
            // The new callback becomes the current request, so answers to earlier callbacks are
            // dropped.
            feedsRequest = FeedsResponseCallback(groupId, this, userId)
            ApiClient.getFeed(groupId, userId, feedsPage, null, responseCallback = feedsRequest!!)
        }
    }

    // Adds a date header item before the first feed of each new day
    private fun insertDateHeaders(it: List<FeedItem>): List<FeedItem> {
        val result = ArrayList<FeedItem>()
        it.forEach { feedItem ->
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val feedDate = simpleDateFormat.format(Date(feedItem.feedTime!!))
            if (lastDate != feedDate) {
                // A header is an empty FeedItem that carries only the feedTime.
                val dateHeader = FeedItem()
                dateHeader.feedTime = feedItem.feedTime
                result.add(dateHeader)
                lastDate = feedDate
            }
            result.add(feedItem)
        }
        return result
    }

    private fun setParentLayoutHeight(height: Int) {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
        contentView?.findViewById<LinearLayout>(R.id.parentLayout)?.layoutParams = params
    }

    fun selectUser(selectedUser: User) {
        contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.selectUser(selectedUser)
    }

    fun clearSelectedUser() {
        contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.clearSelectedUser()
    }

    /**
     * With no selected group nothing happens; otherwise the loadingView is shown even when a load
     * is already running.
     */
    fun loadGroupUsers(loadingView: View? = null) {
        val group = selectedGroup
        if (group != null) {
            loadingView?.visibility = VISIBLE
            if (loading) return
            // Dropping the pending refresh keeps a manual load from scheduling a second refresh
            // cycle.
            handler.removeCallbacks(refreshRunnable)
            loading = true
            myUser?.isOwner = group.isOwner
            myUser?.isAdmin = group.isAdmin
            ApiClient.getGroupUsers(group.id!!, responseCallback = object : JsonCallback {
                override fun onSuccess(result: Any?) {
                    result as ApiResponse<UserList>
                    // When authorizationIssue is true but noInternet is false, nothing is posted,
                    // so automatic refresh stops.
                    val (authorizationIssue, noInternet) = context.handleResponse(result)
                    if (authorizationIssue) {
                        if (noInternet) {
                            // The dialog appears only while no members are known; otherwise the
                            // load is retried quietly after the interval.
                            if (groupUsers.size == 0) {
                                context.showNoInternetDialog(true) {
                                    loadGroupUsers()
                                    handler.postDelayed(refreshRunnable, autoRefreshInterval)
                                }
                            } else handler.postDelayed(refreshRunnable, autoRefreshInterval)
                        }
                    } else {
                        // Results for a group that is no longer selected are discarded, and the
                        // reload below fetches the current group.
                        if (shouldUpdateAutomaticallyGroupUsers && group.id == selectedGroup?.id) {
                            groupUsers = (result.data as UserList?)?.users!!.filter { !TextUtils.isEmpty(it.latitude) }.toMutableList()
                            updateGroupUsers(groupUsers)
                        }
                        refreshRunnable = Runnable {
                            if (shouldUpdateGroupUsers) loadGroupUsers()
                        }
                        handler.postDelayed(refreshRunnable, autoRefreshInterval)
                    }
                    loading = false
                    // The overlay may have been shown by a call that came while this request ran,
                    // and a group selected meanwhile still needs its members.
                    contentView?.findViewById<View>(R.id.loadingLayout)?.visibility = GONE
                    if (group.id != selectedGroup?.id) loadGroupUsers(contentView?.findViewById(R.id.loadingLayout))
                }

                // Mirrors the no-internet handling of onSuccess, then clears the flag and overlay
                // in the same way.
                override fun onFailure(error: Any?) {
                    if (groupUsers.size == 0) {
                        context.showNoInternetDialog(true) {
                            loadGroupUsers()
                            handler.postDelayed(refreshRunnable, autoRefreshInterval)
                        }
                    } else handler.postDelayed(refreshRunnable, autoRefreshInterval)
                    loading = false
                    contentView?.findViewById<View>(R.id.loadingLayout)?.visibility = GONE
                    if (group.id != selectedGroup?.id) loadGroupUsers(contentView?.findViewById(R.id.loadingLayout))
                }
            })
        }
    }

    /**
     * Only a pending refresh is cancelled; a load in flight still posts a new one when it
     * finishes.
     */
    fun removeRefreshCallbacks() {
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Resetting feedsPage to "0" restarts paging and lets fetchFeeds skip the feedsLoading guard.
     */
    fun clearFeeds(showLoading: Boolean = true) {
        feedsAdapter?.setItems(ArrayList(), showLoading)
        feedsPage = "0"
        lastDate = ""
    }

    /**
     * The member row gets admin rights from the selected group, false when none is selected.
     */
    fun updateGroupUsers(filteredList: List<User>) {
        contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.setUsers(filteredList, selectedGroup?.isAdmin ?: false)
        actions?.onUsersLoaded(filteredList)
    }

    /**
     * When firstTimeLoad is true, the members are emptied, the feed is cleared, members load with
     * the overlay and the group feed is fetched. When false, the saved members and feed items are
     * reused where possible.
     */
    fun selectGroup(group: Room, firstTimeLoad: Boolean = true) {
        selectedGroup = group
        if (firstTimeLoad) {
            updateGroupUsers(ArrayList())
            clearFeeds(true)
            loadGroupUsers(contentView?.findViewById<RelativeLayout>(R.id.loadingLayout))
            contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.clearSelectedUser()
            fetchFeeds(group.id)
        } else {
            updateGroupUsers(groupUsers)
            if (feeds.isEmpty()) {
                clearFeeds(true)
                fetchFeeds(group.id)
                loadGroupUsers()
            } else {
                // The loading footer appears only if more pages remain. Emptying feeds afterwards
                // means a later call fetches again.
                feedsAdapter?.setItems(feeds, feedsPage != "-1")
                feeds = ArrayList()
            }
        }
    }

    fun setMyUser(myUser: User) {
        this.myUser = myUser
    }

    fun setCustomBottomSlidingMenuActions(customBottomSidingMenuActions: MapActionsListener) {
        actions = customBottomSidingMenuActions
    }

    /**
     * Slides the layer over 250 ms between translationY 0 and the overlay's bottom edge: down when
     * hiding, up when showing.
     */
    fun animateSlidingLayer(visibility: Int) {
        if (visibility == GONE) {
            AnimatorHelper.animate(contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)!!,
                                   "translationY", 250, 0f, contentView?.findViewById<LinearLayout>(R.id.bottomMenuOverlay)!!.bottom.toFloat()).start()
        } else {
            AnimatorHelper.animate(contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)!!,
                                   "translationY", 250, contentView?.findViewById<LinearLayout>(R.id.bottomMenuOverlay)!!.bottom.toFloat(), 0f).start()
        }
    }

    fun hasSelectedUser(): Boolean {
        // True only when the member row returns a non-empty selected id.
        return !TextUtils.isEmpty(contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.getSelectedUserId())
    }

    fun getSelectedUserId(): String{
        // "-1" when the member row is absent or returns no id.
        return contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.getSelectedUserId() ?: "-1"
    }

    fun closeSlidingLayer(): Boolean{
        // Read before closeLayer(true) runs, so the result reflects the state before that call.
        val closed = contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)?.isOpened ?: false
        contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)?.closeLayer(true)
        return closed
    }

    fun isFeedsLoading() = feedsLoading

    fun isMenuExpanded() = contentView?.findViewById<SlidingLayer>(R.id.bottomSlidingLayer)?.isOpened ?: false

    /**
     * Clears the header, the feed items and the member row without fetching anything.
     */
    fun resetMenu() {
        feedsAdapter?.setHeaderData()
        clearFeeds(false)
        contentView?.findViewById<CustomGroupMembersHorizontalScrollView>(R.id.customGroupMembersHorizontalScrollView)?.reset()
    }

    /**
     * Keeps the group and user so the no-internet dialog's retry asks for the same feed.
     */
    class FeedsResponseCallback(private val groupId: String?, private val menu: CustomBottomSlidingMenu, private val userId: String?): JsonCallback {
        override fun onSuccess(result: Any?) {
            // Answers from superseded requests are ignored without touching feedsLoading, which
            // the current request clears.
            if (menu.feedsRequest !== this) return
            result as ApiResponse<FeedPage>
            val (authorizationIssue, noInternet) = menu.context.handleResponse(result)
            if (authorizationIssue) {
                if (noInternet) {
                    menu.context.showNoInternetDialog(true) {
                        menu.fetchFeeds(groupId, userId)
                    }
                }
            } else {
                val hasNext = (result.data as FeedPage?)?.hasNext!!
                // The adapter's own list is appended to in place and then handed back with
                // hasNext, which sets whether the loading footer shows.
                val newFeedItems = menu.feedsAdapter?.feedItems
                newFeedItems?.addAll(menu.insertDateHeaders((result.data as FeedPage?)?.feeds!!))
                menu.feedsAdapter?.setItems(newFeedItems as MutableList<FeedItem?>, hasNext)
                // "-1" stops the scroll listener from asking for more pages.
                menu.feedsPage = if (hasNext) (result.data as FeedPage?)?.nextPage!! else "-1"
            }
            // The spinner stops and the flag clears on both branches, including authorization
            // issues.
            menu.contentView?.findViewById<CustomRefreshButton>(R.id.customRefreshButton)?.stopSpinning()
            menu.feedsLoading = false
        }

        override fun onFailure(error: Any?) {
            if (menu.feedsRequest !== this) return
            // Retry fetches from the current feedsPage with the same group and user.
            menu.context.showNoInternetDialog(true) {
                menu.fetchFeeds(groupId, userId)
            }
            menu.contentView?.findViewById<CustomRefreshButton>(R.id.customRefreshButton)?.stopSpinning()
            menu.feedsLoading = false
        }
    }
}
