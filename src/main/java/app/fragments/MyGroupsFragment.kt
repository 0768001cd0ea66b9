/*
 * Shows the user's groups in a paged RecyclerView and loads further pages from ApiClient when the
 * footer row scrolls into view, merging them into the MainActivity groups list. Swiping a row asks
 * to delete a group the user owns or to leave any other group. On success the row is removed from
 * the adapter list and that list is copied into the activity. The edit button turns on the
 * adapter's edit mode, where rows are dragged through DragStartListener, and the done button sends
 * the resulting order to the server. The nextPage cursor and the loading flag are shared by the
 * scroll listener and loadGroups to keep to one page request at a time and to stop after the last
 * page.
 */
package app.fragments

import adapters.GroupAdapter
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.model.ApiResponse
import app.model.Chat
import app.model.GroupPage
import app.model.Room
import app.userstats.DialogHelper
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import dorvevan.SwipeActionCallback
import kotlinx.android.synthetic.main.fragment_my_groups.view.*
import org.json.JSONArray
import org.json.JSONObject
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.getPreference
import utilities.handleResponse
import utilities.showProgressDialog
import java.util.Collections

class MyGroupsFragment : BaseFragment(), View.OnClickListener {
    /**
     * Read from the fragment arguments in onCreateView and matched against each group id after
     * every page arrives.
     */
    private var groupId: String? = null
    private var adapter: GroupAdapter? = null
    /**
     * Set at the start of loadGroups and cleared in both of its callbacks, so the scroll listener
     * does not start a second page request while one is running.
     */
    private var loading: Boolean = false
    /**
     * Paging cursor passed to listUserGroups. "0" asks for the first page and makes loadGroups
     * start a fresh activity list, "-1" means no page remains, and any other value is the nextPage
     * returned by the server.
     */
    private var nextPage: String = "0"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater?.inflate(R.layout.fragment_my_groups, container, false)!!

        // The group with this id gets marked as isSharingPending after each page loads.
        groupId = arguments!!.getString("selectedGroupId")

        // Swipe action callback
        val swipeCallback = object : SwipeActionCallback(context!!) {
            // The adapter position indexes groupsWithoutFooter. Owners get a delete prompt and
            // other members get a leave prompt, and cancelling either prompt redraws the list so
            // the swiped row comes back.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.getAdapterPosition()
                val group = adapter?.groupsWithoutFooter?.get(position)

                if (group!!.isOwner) {
                    DialogHelper.showConfirmDialog(context,
                        getString(R.string.are_you_sure_you_want_to_delete_this_group),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        {
                            deleteGroup(group)
                        },
                        {
                            adapter?.notifyDataSetChanged()
                        })
                } else {
                    DialogHelper.showConfirmDialog(context,
                        getString(R.string.are_you_sure_you_want_to_leave_this_group),
                        getString(R.string.leave),
                        getString(R.string.cancel),
                        {
                            // The stored chat profile is JSON, parsed into Chat to get the user's
                            // identifier that leaveGroup sends along with the group id and room
                            // name.
                            val userChatProfile = context.getPreference("chat") as String
                            val chat = Gson().fromJson(userChatProfile, Chat::class.java)
                            leaveGroup(group.id!!, chat.identifier!!, group.roomName!!)
                        },
                        {
                            adapter?.notifyDataSetChanged()
                        })
                }
            }

            override fun onMoved(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                fromPosition: Int,
                target: RecyclerView.ViewHolder,
                toPosition: Int,
                x: Int,
                y: Int
            ) {
                super.onMoved(
                    recyclerView,
                    viewHolder,
                    fromPosition,
                    target,
                    toPosition,
                    x,
                    y
                )

                adapter?.moveItem(fromPosition, toPosition)

                // The item is moved and the list handed back so the edit order survives the next setItems
                // call. A footer stays only while more pages exist.
                val groups = adapter?.groupsWithoutFooter as MutableList<Room?>
                groups.add(toPosition, groups.removeAt(fromPosition))
                adapter?.setItems(groups, nextPage != "-1", false)
            }
        }

        // Create ItemTouchHelper object with the swipe callback
        val itemTouchHelper = ItemTouchHelper(swipeCallback)

        // Attach the ItemTouchHelper to the RecyclerView
        itemTouchHelper.attachToRecyclerView(view.recyclerView)

        // Instantiate adapter
        adapter = GroupAdapter(context!!, DragStartListener(itemTouchHelper))

        // Create layout manager
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Add item decoration to recycler view
        view.recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                layoutManager.getOrientation()
            )
        )

        // Assign layout manager
        view.recyclerView.layoutManager = layoutManager

        // Assign adapter
        view.recyclerView.adapter = adapter

        // Set on scroll listener
        view.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on every scroll state change. When the last visible position equals the group
            // count, the footer row is on screen: with 10 groups the footer sits at position 10,
            // so reaching position 10 loads the next page.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (loading || nextPage == "-1")
                    return

                val visibleItemCount = layoutManager.findLastVisibleItemPosition()

                if (visibleItemCount == adapter?.groupsWithoutFooter?.size)
                    loadGroups()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            }
        })

        // Set items initially to adapter
        adapter?.setItems(mutableListOf(), true)

        // Reset paging
        nextPage = "0"

        // Request groups
        loadGroups()

        // Listen to back button in toolbar
        view.back.setOnClickListener(this)

        // Listen to add button in toolbar
        view.add.setOnClickListener(this)

        // Listen to group editing functionality
        view.edit.setOnClickListener(this)
        view.done.setOnClickListener(this)

        return view
    }

    /**
     * Compares the clicked view with the toolbar buttons by identity. Edit and done swap the
     * original toolbar icons with the done button.
     */
    override fun onClick(button: View?) {
        when (button) {
            view?.back -> {
                activity!!.onBackPressed()
            }

            view?.add -> {
                (activity as MainActivity).showCreateGroupFragment()
            }

            view?.edit -> {
                val size = adapter?.groupsWithoutFooter?.size

                // Edit mode is entered only when there is at least one group to reorder.
                if (size!! > 0) {
                    view?.originalToolbarIcons?.visibility = View.GONE
                    view?.done?.visibility = View.VISIBLE

                    adapter?.setEditMode(true)
                }
            }

            view?.done -> {
                view?.originalToolbarIcons?.visibility = View.VISIBLE
                view?.done?.visibility = View.GONE

                // The order is sent before edit mode is switched off, so it reads the list as it
                // stands after the drags.
                saveGroupOrder()

                adapter?.setEditMode(false)
            }
        }
    }

    private fun loadGroups() {
        // Cleared again in onSuccess and onFailure, after the empty state is updated.
        loading = true

        ApiClient.listUserGroups(nextPage, object : JsonCallback {
            override fun onSuccess(response: Any?) {
                response as ApiResponse<GroupPage>

                // handleResponse yields an error flag and a no-internet flag. An error without the
                // no-internet flag offers no retry here.
                val (hasError, noInternet) = context.handleResponse(response)

                // Check there'd be no error
                if (!hasError) {
                    // Update next page
                    val hasNext = response.data?.hasNext!!

                    // For the first page the activity list is replaced, so a reload starts from an
                    // empty list instead of appending to groups from an earlier visit.
                    if (nextPage == "0") {
                        (activity as MainActivity).groups = mutableListOf<Room>()
                    }

                    // Add content
                    val allGroups = (activity as MainActivity).groups
                    // Pages are appended in arrival order, so after two pages of 20 the activity
                    // list and the adapter hold 40 groups.
                    allGroups.addAll(response.data?.groups as MutableList<Room>)

                    // Mark the selected group
                    val group = allGroups.find { it.id == groupId }

                    group?.isSharingPending = true

                    // Add new content
                    adapter?.setItems(allGroups as MutableList<Room?>, hasNext)

                    // The cursor moves only on success. On an error it stays the same, so a retry
                    // asks for the same page again.
                    nextPage = if (hasNext) response.data?.nextPage!! else "-1"
                } else if (noInternet) {
                    DialogHelper.showNoInternetDialog(context, true) {
                        loadGroups()
                    }
                }

                // Runs for errors too, so the empty layout matches whatever the adapter holds.
                // Loading is cleared last so that scrolling can request again.
                updateEmptyState()
                loading = false
            }

            // A transport failure always offers a retry, and nextPage is left unchanged for it.
            override fun onFailure(response: Any?) {
                DialogHelper.showNoInternetDialog(context, true) {
                    loadGroups()
                }

                updateEmptyState()
                loading = false
            }
        })
    }

    /**
     * Sends the adapter's current order as a JSON array of group_id and a 1-based order: groups A
     * then B become group_id A with order 1 and group_id B with order 2.
     */
    private fun saveGroupOrder() {
        val progressDialog = context.showProgressDialog(getString(R.string.please_wait))

        // Get all the groups
        val allGroups = adapter?.groupsWithoutFooter as MutableList<Room>
        val ordering = JSONArray()

        // Loop through the groups
        var order = 1

        allGroups.forEach {
            val obj = JSONObject()

            obj.put("group_id", it.id)
            obj.put("order", order++)

            ordering.put(obj)
        }

        // On success the activity list takes the adapter's order. A no-internet result offers a
        // retry, which rebuilds the array from the list as it stands at that time.
        ApiClient.orderUserGroups(ordering.toString(), object : JsonCallback {
            override fun onSuccess(responseData: Any?) {
                val response = responseData as ApiResponse<Any>

                val (hasError, noInternet) = context.handleResponse(response)

                if (hasError) {
                    if (noInternet) {
                        DialogHelper.showNoInternetDialog(context) {
                            saveGroupOrder()
                        }
                    }
                } else {
                    (activity as MainActivity).groups = adapter?.groupsWithoutFooter as MutableList<Room>
                }

                // Dismiss progress dialog
                progressDialog.dismiss()
            }

            override fun onFailure(errorData: Any?) {
                DialogHelper.showNoInternetDialog(context) {
                    saveGroupOrder()
                }

                // Dismiss progress dialog
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Deletes an owned group on the server. The progress dialog is dismissed on every outcome, and
     * a failed request brings the swiped row back through notifyDataSetChanged.
     */
    private fun deleteGroup(group: Room) {
        val progressDialog = context.showProgressDialog(getString(R.string.please_wait))

        ApiClient.deleteGroup(group.id!!, group.roomName!!, object : JsonCallback {
            override fun onSuccess(responseData: Any?) {
                val response = responseData as ApiResponse<Any>

                val (hasError, noInternet) = context.handleResponse(response)

                if (hasError) {
                    // Restores the swiped row, also when no retry is offered.
                    adapter?.notifyDataSetChanged()
                    if (noInternet) {
                        DialogHelper.showNoInternetDialog(context) {
                            deleteGroup(group)
                        }
                    }
                } else {
                    val groups = adapter?.groupsWithoutFooter
                    val groupItem = groups?.find { it?.id == group.id!! }
                    // The index is taken before the removal so that notifyItemRemoved refers to
                    // the row that held the group.
                    val groupItemIndex = groups?.indexOf(groupItem)!!

                    groups.remove(groupItem)

                    (activity as MainActivity).groups = groups as MutableList<Room>

                    // The footer stays only while pages remain, and notifyItemRemoved runs in the
                    // callback passed to setItems.
                    adapter?.setItems(groups, nextPage != "-1", {
                        adapter?.notifyItemRemoved(groupItemIndex)
                    })

                    (activity as MainActivity).isOpen = true
                }

                // Dismiss progress dialog
                progressDialog.dismiss()

                updateEmptyState()
            }

            override fun onFailure(errorData: Any?) {
                // The swiped row is restored before the retry dialog appears, so the list is
                // consistent even if the retry is never taken.
                adapter?.notifyDataSetChanged()

                DialogHelper.showNoInternetDialog(context) {
                    deleteGroup(group)
                }

                // Dismiss progress dialog
                progressDialog.dismiss()

                updateEmptyState()
            }
        })
    }

    /**
     * Follows the same flow as deleteGroup for a member leaving a group. The group id, the chat
     * identifier and the room name go to the server, and success removes the group from both the
     * adapter list and the activity list.
     */
    private fun leaveGroup(id: String, identifier: String, roomName: String) {
        val progressDialog = context.showProgressDialog(getString(R.string.please_wait))

        ApiClient.leaveGroup(id, identifier, roomName, object : JsonCallback {
            override fun onSuccess(responseData: Any?) {
                val response = responseData as ApiResponse<Any>

                val (hasError, noInternet) = context.handleResponse(response)

                if (hasError) {
                    adapter?.notifyDataSetChanged()
                    if (noInternet) {
                        DialogHelper.showNoInternetDialog(context) {
                            leaveGroup(id, identifier, roomName)
                        }
                    }
                } else {
                    val groups = adapter?.groupsWithoutFooter
                    val groupItem = groups?.find { it?.id == id }
                    // The position is found by group id before the removal, for the
                    // notifyItemRemoved call below.
                    val groupItemIndex = groups?.indexOf(groupItem)!!

                    groups.remove(groupItem)

                    (activity as MainActivity).groups = groups as MutableList<Room>

                    adapter?.setItems(groups, nextPage != "-1", {
                        adapter?.notifyItemRemoved(groupItemIndex)
                    })

                    (activity as MainActivity).isOpen = true
                }

                // Dismiss progress dialog
                progressDialog.dismiss()

                updateEmptyState()
            }

            // A transport failure always offers a retry, while onSuccess offers one only in the
            // no-internet case.
            override fun onFailure(errorData: Any?) {
                adapter?.notifyDataSetChanged()

                DialogHelper.showNoInternetDialog(context) {
                    leaveGroup(id, identifier, roomName)
                }

                // Dismiss progress dialog
                progressDialog.dismiss()

                updateEmptyState()
            }
        })
    }

    /**
     * Called after load, delete and leave requests so the empty-state layout follows the adapter
     * list: it is shown at zero groups and hidden otherwise.
     */
    private fun updateEmptyState() {
        if (adapter?.groupsWithoutFooter?.size == 0) {
            view?.noGroupsLayout?.visibility = View.VISIBLE
        } else {
            view?.noGroupsLayout?.visibility = View.GONE
        }
    }
}
