/*
 * Shows one group member's details in a cell and lets the viewing user act on that member: open a
 * map with the member's location, change their administrator status, remove them, leave the group
 * or delete it. bind() fills in the labels and works out which buttons to show from the roles of
 * the viewer and the member, and each button's click is tied to the label resource it was given.
 * Each action shows a progress dialog, calls ApiClient and waits for a JsonCallback. On success it
 * sets isOpen on the hosting MainActivity and navigates back, and on failure it offers a retry
 * that repeats the same call.
 */
package dorvevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper
import java.util.Locale
import app.model.Chat
import app.model.ApiResponse as ResponseServer
import app.model.Room
import app.model.User
import belvidor.resources.Resources2
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.getPreference
import utilities.handleResponse
import utilities.showProgressDialog

/**
 * The constructor inflates its layout at once, but the user, group and listener fields stay null
 * until bind() runs.
 */
class UserDetailsCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * The inflated cell_user_details view, added as this layout's only child; every widget lookup
     * goes through it.
     */
    private var rootView: View? = null
    /**
     * The member set by the latest bind(); the directions intent and the admin and delete actions
     * read it.
     */
    private var user: User? = null
    private var group: Room? = null
    /**
     * Told through onLeave() after a successful remove or leave, and through onDelete() after the
     * group is deleted.
     */
    private var actionListener: SwipeActions? = null
    // 30 minutes in milliseconds
    val ONLINE_LAST_UPDATE_TIME = 30 * 60 * 1000

    init {
        inflateLayout()
    }

    /**
     * Acts only on the getDirections row by building a geo URI from the member's coordinates; for
     * example, latitude 48.85 and longitude 2.35 give "geo:48.85,2.35", which is opened with
     * ACTION_VIEW.
     */
    override fun onClick(v: View?) {
        if (v == rootView?.findViewById<RelativeLayout>(Resources2.Id.getDirections)) {
            val uri = String.format(Locale.ENGLISH, "geo:%s,%s", user?.latitude, user?.longitude)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        }
    }

    private fun inflateLayout() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null parent, the layout_ attributes on the inflated root are not applied; addView
        // then gives the view this LinearLayout's default layout params.
        rootView = layoutInflater.inflate(R.layout.cell_user_details, null)
        rootView?.findViewById<RelativeLayout>(Resources2.Id.getDirections)?.setOnClickListener(this)
        // The delete row starts with this class's onClick, which ignores it; updateDeleteButton
        // replaces that listener whenever it is given a label.
        rootView?.findViewById<RelativeLayout>(Resources2.Id.delete)?.setOnClickListener(this)
        addView(rootView)
    }

    /**
     * Stores the member, group and listener that the button handlers read later, then sets the
     * texts, the privilege label and the buttons for this viewer.
     */
    fun bind(user: User, myUser: User, group: Room, onUserDetailsAction: SwipeActions) {
        this.user = user
        this.group = group
        this.actionListener = onUserDetailsAction

        // A user.time of -1 means "use the current time" as the reference point; with a resolution
        // of 1000 ms, an update five minutes before the reference reads as a minutes-ago phrase.
        rootView?.findViewById<TextView>(Resources2.Id.lastUpdated)?.text = String.format("%s %s", context.getString(R.string.last_updated),
                DateUtils.getRelativeTimeSpanString(user.userLastUpdate, if (user.time != -1L) user.time else System.currentTimeMillis(), 1000L).toString())

        // batteryPercentage is used as a string, and "%" is added to the end of it.
        rootView?.findViewById<TextView>(Resources2.Id.battery)?.text = user.batteryPercentage + "%"

        // Viewer and member are the same person when their ids match; this decides between the
        // "leave" and "remove" style actions.
        val isSelfUser = myUser.id == user.id

        // An owner sees the delete row as "remove user" for everyone else and as "remove group" on
        // their own cell, plus an add or remove administrator toggle that depends on the member's
        // current admin flag.
        if (myUser.isOwner) {
            updatePrivilegeLabel(View.GONE)
            updateDeleteButton(View.VISIBLE, R.string.remove_user)
            if (isSelfUser) {
                updatePrivilegeLabel(View.VISIBLE, R.string.owner)
                updateAdminButton(View.GONE)
                updateDeleteButton(View.VISIBLE, R.string.remove_group)
            } else {
                if (user.isAdmin)
                    updateAdminButton(View.VISIBLE, R.string.remove_administrator)
                else
                    updateAdminButton(View.VISIBLE, R.string.add_administrator)
            }
        } else if (myUser.isAdmin) {
            // An admin viewer starts from hidden label and admin button and a "remove user" row,
            // then overrides these. For example, an admin viewing a plain member ends with no
            // label, an "add administrator" button and a "remove user" row.
            updatePrivilegeLabel(View.GONE)
            updateAdminButton(View.GONE)
            updateDeleteButton(View.VISIBLE, R.string.remove_user)
            if (user.isOwner) {
                updatePrivilegeLabel(View.VISIBLE, R.string.owner)
                updateDeleteButton(View.GONE)
            } else if (user.isAdmin) {
                if (isSelfUser) {
                    updatePrivilegeLabel(View.VISIBLE, R.string.administrator)
                    updateDeleteButton(View.VISIBLE, R.string.leave_group)
                } else {
                    updateAdminButton(View.VISIBLE, R.string.remove_administrator)
                    updateDeleteButton(View.GONE)
                }
            } else {
                updateAdminButton(View.VISIBLE, R.string.add_administrator)
            }
        } else {
            // A plain member sees no admin button, and the delete row is shown only on their own
            // cell, as "leave group", when they are neither owner nor admin.
            updateAdminButton(View.GONE)
            updateDeleteButton(View.GONE)
            if (user.isOwner) {
                updatePrivilegeLabel(View.VISIBLE, R.string.owner)
            } else if (user.isAdmin) {
                updatePrivilegeLabel(View.VISIBLE, R.string.administrator)
            } else {
                updatePrivilegeLabel(View.GONE)
                if (isSelfUser)
                    updateDeleteButton(View.VISIBLE, R.string.leave_group)
            }
        }

        // The cell is made visible only after every label and button has been set.
        visibility = View.VISIBLE
    }

    /**
     * A text of -1 means "leave the current text"; any other value is read as a string resource
     * id.
     */
    private fun updatePrivilegeLabel(visibility: Int, text: Int = -1) {
        rootView?.findViewById<TextView>(Resources2.Id.privilege)?.visibility = visibility
        if (text != -1)
            rootView?.findViewById<TextView>(Resources2.Id.privilege)?.text = context.getString(text)
    }

    /**
     * The click handler is set again whenever a label is given. It captures that label id, so the
     * same button performs whichever action matches its latest text.
     */
    private fun updateAdminButton(visibility: Int, text: Int = -1) {
        rootView?.findViewById<Button>(Resources2.Id.addRemoveAdmin)?.visibility = visibility
        if (text != -1) {
            rootView?.findViewById<Button>(Resources2.Id.addRemoveAdmin)?.text = context.getString(text)
            // The !! on the group and user ids throws if bind() stored a member or group whose id
            // is null.
            rootView?.findViewById<Button>(Resources2.Id.addRemoveAdmin)?.setOnClickListener( object: OnClickListener {
                override public fun onClick(v: View?) {
                    when {
                        text == R.string.add_administrator -> addAdministrator(group?.id!!, user?.id!!)
                        text == R.string.remove_administrator -> removeAdministrator(group?.id!!, user?.id!!)
                    }
                }
            })

        }
    }

    /**
     * The visibility goes on the RelativeLayout row, while the label goes on a separate TextView
     * inside it.
     */
    private fun updateDeleteButton(visibility: Int, text: Int = -1) {
        rootView?.findViewById<RelativeLayout>(Resources2.Id.delete)?.visibility = visibility
        if (text != -1) {
            rootView?.findViewById<TextView>(Resources2.Id.deleteLabel)?.text = context.getString(text)
            rootView?.findViewById<RelativeLayout>(Resources2.Id.delete)?.setOnClickListener( object: OnClickListener {
                public override fun onClick(v: View?) {
                    when {
                        text == R.string.remove_user -> removeUser(group?.id!!, user?.id!!, group?.roomName!!)
                        text == R.string.remove_group -> deleteGroup(group!!)
                        text == R.string.leave_group -> {
                            // When leaving, the id sent is the identifier of the Chat parsed from
                            // the "chat" preference, not the bound member's id; the preference
                            // must hold a JSON string or the cast throws.
                            val chat = Gson().fromJson(getPreference(context, "chat") as String, Chat::class.java)
                            leaveGroup(group?.id!!, chat.identifier!!, group?.roomName!!)
                        }
                    }
                }
            })
        }
    }

    /**
     * The progress dialog is dismissed in both callbacks, so it closes after every outcome,
     * including the retry dialog being shown.
     */
    private fun removeUser(groupId: String, userId: String, groupName: String) {
        val progressDialog = showProgressDialog(context, context.getString(R.string.please_wait))
        ApiClient.removeUserFromGroup(groupId, userId, groupName, object : JsonCallback {
            public override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ResponseServer<Any>
                val handledResponseState = handleResponse(context, response)
                val isResponseNull = handledResponseState.first
                val isNetworkError = handledResponseState.second
                // Only when both flags are true does an error dialog appear. When the first flag
                // is true and the second false, the call ends silently, and a false first flag is
                // treated as success.
                if (isResponseNull) {
                    if (isNetworkError) {
                        val res = response.error?.code
                        when (res) {
                            // 1032: the group owner cannot be removed
                            1032 -> AlertDialog.Builder(context)
                                    .setMessage(context.getString(R.string.the_owner_cannot_be_removed_from_the_group))
                                    .setPositiveButton(R.string.ok) { dialog, which -> }
                                    .create().show()
                            else -> DialogHelper.showNoInternetDialog(context) { removeUser(groupId, userId, groupName) }
                        }
                    }
                } else {
                    (context as MainActivity).isOpen = true
                    // The listener is told before back navigation runs. The context casts require
                    // this view to live in a MainActivity, or they throw ClassCastException.
                    this@UserDetailsCell.actionListener?.onLeave()
                    (context as MainActivity).onBackPressed()
                }
                progressDialog.dismiss()
            }

            // The retry lambda calls removeUser again with the same arguments, which opens a new
            // progress dialog.
            public override fun onFailure(responseObject: Any?) {
                DialogHelper.showNoInternetDialog(context) { removeUser(groupId, userId, groupName) }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Follows the same success and retry pattern as removeUser, but with no special error code.
     */
    private fun leaveGroup(groupId: String, userId: String, groupName: String) {
        val progressDialog = showProgressDialog(context, context.getString(R.string.please_wait))
        ApiClient.leaveGroup(groupId, userId, groupName, object : JsonCallback {
            public override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ResponseServer<Any>
                val handledResponseState = handleResponse(context, response)
                val isResponseNull = handledResponseState.first
                val isNetworkError = handledResponseState.second
                if (isResponseNull) {
                    if (isNetworkError)
                        DialogHelper.showNoInternetDialog(context) { leaveGroup(groupId, userId, groupName) }
                } else {
                    (context as MainActivity).isOpen = true
                    this@UserDetailsCell.actionListener?.onLeave()
                    (context as MainActivity).onBackPressed()
                }
                progressDialog.dismiss()
            }

            public override fun onFailure(responseObject: Any?) {
                DialogHelper.showNoInternetDialog(context) { leaveGroup(groupId, userId, groupName) }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Sends the group's id and roomName, both of which must be non-null. On success it calls
     * onDelete instead of onLeave.
     */
    private fun deleteGroup(group: Room) {
        val progressDialog = showProgressDialog(context, context.getString(R.string.please_wait))
        ApiClient.deleteGroup(group.id!!, group.roomName!!, object : JsonCallback {
            public override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ResponseServer<Any>
                val handledResponseState = handleResponse(context, response)
                val isResponseNull = handledResponseState.first
                val isNetworkError = handledResponseState.second
                if (isResponseNull) {
                    if (isNetworkError)
                        DialogHelper.showNoInternetDialog(context) { deleteGroup(group) }
                } else {
                    (context as MainActivity).isOpen = true
                    this@UserDetailsCell.actionListener?.onDelete()
                    (context as MainActivity).onBackPressed()
                }
                progressDialog.dismiss()
            }

            public override fun onFailure(responseObject: Any?) {
                DialogHelper.showNoInternetDialog(context) { deleteGroup(group) }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * On success it only navigates back, with no listener callback, so it is up to the returning
     * screen to show the member's new role.
     */
    private fun addAdministrator(groupId: String, userId: String) {
        val progressDialog = showProgressDialog(context, context.getString(R.string.please_wait))
        ApiClient.addAdmin(groupId, userId, object : JsonCallback {
            public override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ResponseServer<Any>
                val handledResponseState = handleResponse(context, response)
                val isResponseNull = handledResponseState.first
                val isNetworkError = handledResponseState.second
                if (isResponseNull) {
                    if (isNetworkError)
                        DialogHelper.showNoInternetDialog(context) { addAdministrator(groupId, userId) }
                } else {
                    (context as MainActivity).isOpen = true
                    (context as MainActivity).onBackPressed()
                }
                progressDialog.dismiss()
            }

            public override fun onFailure(responseObject: Any?) {
                DialogHelper.showNoInternetDialog(context) { addAdministrator(groupId, userId) }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Mirrors addAdministrator, with ApiClient.removeAdmin in place of addAdmin; a retry repeats
     * the removal with the same group and user ids.
     */
    private fun removeAdministrator(groupId: String, userId: String) {
        val progressDialog = showProgressDialog(context, context.getString(R.string.please_wait))
        ApiClient.removeAdmin(groupId, userId, object : JsonCallback {
            public override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ResponseServer<Any>
                val handledResponseState = handleResponse(context, response)
                val isResponseNull = handledResponseState.first
                val isNetworkError = handledResponseState.second
                if (isResponseNull) {
                    if (isNetworkError)
                        DialogHelper.showNoInternetDialog(context) { removeAdministrator(groupId, userId) }
                } else {
                    (context as MainActivity).isOpen = true
                    (context as MainActivity).onBackPressed()
                }
                progressDialog.dismiss()
            }

            public override fun onFailure(responseObject: Any?) {
                DialogHelper.showNoInternetDialog(context) { removeAdministrator(groupId, userId) }
                progressDialog.dismiss()
            }
        })
    }
}
