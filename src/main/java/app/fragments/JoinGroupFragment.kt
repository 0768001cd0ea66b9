/*
 * Lets the user join a group by typing a code into a pin view, sends it with the stored user id to
 * the API, and then moves on to another screen. Whenever the pin view reports a value and no
 * request is running, joinWithCode shows a progress dialog, sets the loading flag and calls
 * ApiClient.joinGroup. Both callbacks close that dialog and clear the flag, so another code can
 * then be sent. The fragment must be created with arguments and hosted by MainActivity, since it
 * reads "showSkip" from them and casts the activity to reach its navigation.
 */
package app.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.goodiebag.pinview.Pinview
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.model.ApiResponse
import app.model.Chat
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import belvidor.resources.Resources2
import app.userstats.DialogHelper
import utilities.getPreference
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.showProgressDialog

class JoinGroupFragment : BaseFragment(), View.OnClickListener {

    /**
     * Read from the "showSkip" argument in onCreateView; it both hides the skip row and picks
     * where a successful join leads.
     */
    private var showSkip = false
    /**
     * Stays true from the start of joinWithCode until its callback finishes; the pin listener
     * drops values while it is set, so one code is not sent twice at once.
     */
    private var loading = false

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean {
        return this.loading
    }

    fun isShowSkip(): Boolean {
        return this.showSkip
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater?.inflate(R.layout.fragment_join_group, container, false)!!
        // arguments!! throws if the fragment was added without a Bundle; a missing key counts as
        // false.
        showSkip = arguments!!.getBoolean("showSkip", false)
        if (!showSkip)
            layout.findViewById<RelativeLayout>(Resources2.Id.skip).visibility = View.GONE
        // The listener hands over the pin's whole current value on each event, and the event is
        // dropped while a request is running.
        layout.findViewById<Pinview>(Resources2.Id.pinview).setPinViewEventListener { pinview, fromUser ->
            if (!isLoading()) {
                val text = pinview.value
                joinWithCode(text)
            }
        }
        layout.findViewById<Pinview>(Resources2.Id.pinview).requestFocus()
        layout.findViewById<ImageView>(Resources2.Id.back).setOnClickListener(this)
        layout.findViewById<Button>(Resources2.Id.create).setOnClickListener(this)
        layout.findViewById<RelativeLayout>(Resources2.Id.skip).setOnClickListener(this)
        return layout
    }

    /**
     * A clicked view is matched by comparing it to the views looked up in this fragment's root; a
     * click on any other view skips the when and only hides the keyboard.
     */
    override fun onClick(v: View?) {
        when (v) {
            view?.findViewById<ImageView>(Resources2.Id.back) -> {
                hideKeyboard(view?.findViewById<Pinview>(Resources2.Id.pinview))
                activity!!.onBackPressed()
            }
            view?.findViewById<Button>(Resources2.Id.create) -> {
                (activity as MainActivity).showCreateGroupFragment()
            }
            view?.findViewById<RelativeLayout>(Resources2.Id.skip) -> {
                (activity as MainActivity).showMainFragment()
            }
        }
        // Runs after every branch, so the keyboard is closed whichever screen comes next.
        hideKeyboard(view?.findViewById<Pinview>(Resources2.Id.pinview))
    }

    private fun joinWithCode(code: String) {
        setLoading(true)
        val loadingDialog = requireContext().showProgressDialog(getString(R.string.please_wait))
        // The "chat" preference holds a Chat serialised as JSON; the cast throws if the preference
        // is not a String, and userId!! throws if the parsed identifier is null, both before the
        // request is sent.
        val json = getPreference(requireContext(), "chat") as String
        val chat = Gson().fromJson(json, Chat::class.java)
        val userId = chat.identifier
        ApiClient.joinGroup(code, userId!!, object : JsonCallback {
            override fun onSuccess(response: Any?) {
                val jsonResponse = response as ApiResponse<*>
                // handleResponse gives a pair: first says the call failed, second says whether the
                // user should see an error dialog; a failure whose second value is false ends
                // quietly, only closing the progress dialog.
                val status = requireContext().handleResponse(jsonResponse)
                val failed = status.first
                val shouldShowDialog = status.second
                if (failed) {
                    if (shouldShowDialog) {
                        // 1023: wrong code, 1024: already a member; anything else offers a retry
                        val errorCode = jsonResponse.error?.code
                        when (errorCode) {
                            1023 -> {
                                // In both known error cases the pin is cleared so the user can
                                // type a new code straight away.
                                view?.findViewById<Pinview>(Resources2.Id.pinview)?.value = ""
                                AlertDialog.Builder(requireContext()).setMessage(getString(R.string.the_code_you_entered_is_incorrect)).setPositiveButton(
                                    R.string.ok,
                                    IncorrectCodeListener
                                ).create().show()
                            }
                            1024 -> {
                                view?.findViewById<Pinview>(Resources2.Id.pinview)?.value = ""
                                AlertDialog.Builder(requireContext()).setMessage(getString(R.string.you_already_joined_this_group)).setPositiveButton(
                                    R.string.ok,
                                    AlreadyJoinedListener
                                ).create().show()
                            }
                            else -> {
                                // The retry runs joinWithCode again with the same code, which
                                // opens a fresh progress dialog and sets the flag again after this
                                // callback has cleared it.
                                DialogHelper.showNoInternetDialog(requireContext()) {
                                    joinWithCode(code)
                                }
                            }
                        }
                    }
                } else {
                    (activity as MainActivity).isOpen = true
                    hideKeyboard(view?.findViewById<Pinview>(Resources2.Id.pinview))
                    // With skip shown, the join leads to the main screen; otherwise the fragment
                    // returns to the screen that opened it by going back.
                    if (isShowSkip())
                        (activity as MainActivity).showMainFragment()
                    else
                        activity!!.onBackPressed()
                }
                // Reached for every response, after any error dialog has been shown.
                loadingDialog.dismiss()
                setLoading(false)
            }

            // A transport failure offers the same retry as an unknown error code.
            override fun onFailure(response: Any?) {
                DialogHelper.showNoInternetDialog(requireContext()) {
                    joinWithCode(code)
                }
                loadingDialog.dismiss()
                setLoading(false)
            }
        })
    }

    private object IncorrectCodeListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    private object AlreadyJoinedListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
