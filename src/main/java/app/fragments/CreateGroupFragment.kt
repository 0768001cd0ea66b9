/*
 * A screen where the user types a group name and submits it to the server. GroupNameWatcher
 * enables the create button only while the trimmed text is non-empty. EnterKeyListener sends Enter
 * through that same button, so typing and tapping both end in onClick, which trims the name and
 * calls createGroup. The request reads the chat from preferences and shows a progress dialog. On
 * success it flags MainActivity and pops back; on failure it offers a retry that calls createGroup
 * again with the same name.
 */
package app.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper
import kotlinx.android.synthetic.main.fragment_create_group.view.*
import app.model.Chat
import app.model.AppSettings
import app.model.ApiResponse
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.getPreference
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.showProgressDialog

class CreateGroupFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        var view = inflater?.inflate(R.layout.fragment_create_group, container, false)!!
        // Both listeners get the root view so they can reach the create button through the
        // synthetic properties.
        view.groupName.addTextChangedListener(GroupNameWatcher(view))
        view.groupName.setOnKeyListener(EnterKeyListener(view))
        view.back.setOnClickListener(this)
        view.createGroup.setOnClickListener(this)
        return view
    }

    override fun onClick(v: View?) {
        if (v == view?.back) {
            activity!!.onBackPressed()
        } else if (v == view?.createGroup) {
            val groupName = view?.groupName?.text.toString().trim()
            createGroup(groupName)
        }
        // Runs after either branch, so the keyboard is hidden on back as well as on create.
        hideKeyboard(view?.groupName)
    }

    // Creates the group for the chat stored in preferences and closes the screen on success.
    private fun createGroup(groupName: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        // A missing or non-String preference makes this cast throw.
        var chatJson = getPreference(context!!, "chat") as String
        var chat = Gson().fromJson(chatJson, Chat::class.java)
        // A chat whose JSON lacks identifier throws here, before any request is sent.
        ApiClient.createGroup(groupName, chat.identifier!!, true, object : JsonCallback {
            override fun onSuccess(result: Any?) {
                // The pair from handleResponse decides the outcome: failed with retry offers a
                // retry dialog, failed without retry does nothing more here, and not failed counts
                // as success.
                val (failed, retry) = handleResponse(context!!, result as ApiResponse<AppSettings>)
                if (failed) {
                    if (retry) DialogHelper.showNoInternetDialog(context!!) { createGroup(groupName) }
                } else {
                    (activity as MainActivity).isOpen = true
                    activity!!.onBackPressed()
                }
                // The dialog is dismissed on every success path, after the back navigation has
                // been requested.
                loadingDialog.dismiss()
            }

            override fun onFailure(result: Any?) {
                // Any transport failure offers a retry with the same name, which opens a new
                // progress dialog.
                DialogHelper.showNoInternetDialog(context!!) { createGroup(groupName) }
                loadingDialog.dismiss()
            }
        })
    }

    class GroupNameWatcher(private val rootView: View) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // For example, "  " trims to empty and disables the button, while " a " enables it.
            rootView.createGroup.isEnabled = !TextUtils.isEmpty(s?.trim())
        }
    }

    // Submits the group name when Enter is pressed.
    class EnterKeyListener(private val rootView: View) : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event?.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        // Goes through onClick, so the name is trimmed and the keyboard hidden
                        // just as for a tap; a disabled button (blank name) sends nothing.
                        if (rootView.createGroup.isEnabled) rootView.createGroup.performClick()
                        // Enter is consumed even when the button is disabled, so the key never
                        // reaches the text field.
                        return true
                    }
                    else -> return false
                }
            }
            // Key-up and other actions pass through unconsumed.
            return false
        }
    }

}
