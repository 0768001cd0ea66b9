/*
 * Shows a group's members in a list whose rows let each member's battery alert be switched on or
 * off. When the view is created, the group id from the arguments is read, the list is cleared and
 * the members are loaded from ApiClient. Toggling a row sends a separate request and then stores
 * the flag the server returns on that user. Each request shows a progress dialog and dismisses it
 * on both success and failure. A network failure, or a failed request with errors, opens a
 * no-internet dialog whose retry runs the same request again.
 */
package app.fragments

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import adapters.BatteryUserAdapter
import adapters.OnFeedItemListener
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper.showNoInternetDialog
import app.model.UserResponse
import app.model.UserList
import app.model.ApiResponse
import app.model.User
import utilities.handleResponse
import utilities.showProgressDialog
import belvidor.find_phone_friends.map.R

/**
 * Implements OnClickListener itself so that the back button can register this fragment as its
 * listener.
 */
class GroupMembersFragment: BaseFragment(), View.OnClickListener {
  private var adapter: BatteryUserAdapter? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate view
    val v = inflater?.inflate(R.layout.fragment_battery, container, false)!!

    // Get data
    val groupId = arguments!!.getString("selectedGroupId")

    // Initialize adapter
    adapter = BatteryUserAdapter(context!!, object : OnFeedItemListener {
      // The groupId read from the arguments is captured here, so every toggle is sent for the
      // group this view was created with.
      override fun onBatteryAlertToggled(user: User) {
        // Update push enabled state
        setUserPushEnabled(groupId, user)
      }
    })

    // Setup recyclerview
    var lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    // The divider takes the layout manager's orientation, which is vertical, so lines are drawn
    // between stacked rows.
    var divider = DividerItemDecoration(context, lm.orientation)

    v.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = lm
    v.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)
    v.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    // Clear the list
    adapter?.batteryUsers = arrayListOf()

    // Load members
    loadMembers(groupId)

    // Bind listener
    v.findViewById<ImageView>(R.id.back).setOnClickListener(this)

    return v
  }

  override fun onClick(view: View) {
    // Only the back view of this fragment's own layout is matched; clicks on any other view do
    // nothing.
    if (view == this.view?.findViewById<ImageView>(R.id.back)) {
      activity!!.onBackPressed()
    }
  }

  private fun loadMembers(groupId: String) {
    // Show progress
    val alertDialog = context.showProgressDialog(getString(R.string.please_wait))

    // Load list of members
    ApiClient.getGroupUserPreferences(groupId, object : JsonCallback {
      override fun onSuccess(response: Any?) {
        // Cast response
        val serverResponse = response as ApiResponse<UserList>

        // Get responses
        val (isRequestFailed, hasErrors) = handleResponse(context, serverResponse)

        // Handle the status of the request
        if (isRequestFailed) {
          // A failed request without errors shows no dialog, so the list stays as it was, which is
          // empty on the first load.
          if (hasErrors) {
            showNoInternetDialog(context, true) {
              // The retry calls loadMembers again, which opens a fresh progress dialog.
              loadMembers(groupId)
            }
          }
        } else {
          // Get users
          adapter?.batteryUsers = serverResponse.data?.users!!
        }

        // Dismiss progress dialog
        alertDialog.dismiss()

        // Update layout
        updateEmptyState()
      }

      // On a transport failure the list is left untouched, and the empty state is still
      // recomputed.
      override fun onFailure(error: Any?) {
        // Show no internet dialog
        showNoInternetDialog(context, true) {
          loadMembers(groupId)
        }

        // Dismiss progress dialog
        alertDialog.dismiss()

        // Update layout
        updateEmptyState()
      }
    })
  }

  /**
   * The user's flag is taken from the server's reply rather than from the switch, so the redrawn
   * row shows the stored state.
   */
  private fun setUserPushEnabled(groupId: String, user: User) {
    // Show progress
    val alertDialog = context.showProgressDialog(getString(R.string.please_wait))

    // Get user id
    val userId = user.id!!
    
    // Toggle the push setting of the user
    ApiClient.enableDisableGroupUserPush(groupId, userId, object : JsonCallback {
      override fun onSuccess(response: Any?) {
        // Cast response
        val serverResponse = response as ApiResponse<UserResponse>

        // Get responses
        val (isRequestFailed, hasErrors) = handleResponse(context!!, serverResponse)

        // Handle the status of the request
        if (isRequestFailed) {
          if (hasErrors) {
            showNoInternetDialog(context!!) {
              setUserPushEnabled(groupId, user)
            }
          }
        } else {
          // Store the updated push state
          user.isBatteryPushEnabled = serverResponse.data?.user?.isBatteryPushEnabled!!

          // Update adapter
          adapter?.notifyDataSetChanged()
        }

        // Dismiss progress dialog
        alertDialog.dismiss()
      }

      // The user's flag keeps its old value here, and the retry sends the same toggle again.
      override fun onFailure(error: Any?) {
        // Show no internet dialog
        showNoInternetDialog(context!!) {
          setUserPushEnabled(groupId, user)
        }

        // Dismiss progress dialog
        alertDialog.dismiss()
      }
    })
  }

  /**
   * noMembersLayout is shown only when the adapter exists and its list is non-null and empty. For
   * example, a reply with zero users gives size 0, which makes the layout VISIBLE, while one or
   * more users hides it with GONE.
   */
  private fun updateEmptyState() {
    if (adapter != null && adapter?.batteryUsers != null && adapter?.batteryUsers?.size == 0) {
      view?.findViewById<RelativeLayout>(R.id.noMembersLayout)?.visibility = View.VISIBLE
    } else {
      view?.findViewById<RelativeLayout>(R.id.noMembersLayout)?.visibility = View.GONE
    }
  }
}
