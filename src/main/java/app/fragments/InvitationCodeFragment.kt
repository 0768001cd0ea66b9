/*
 * Shows a group's invitation code and lets the user share or copy it. onCreateView reads the group
 * id from the fragment arguments and starts fetchInvitationCode. That method's callback stores the
 * code in invitationCode and writes it to the screen. onClick later reads the same field for the
 * share and copy buttons, so both act on whatever code was last fetched.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.model.ApiResponse
import app.model.GroupResponse
import app.userstats.DialogHelper
import connection.ApiClient
import connection.JsonCallback
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2
import utilities.copyToClipboard
import utilities.handleResponse
import utilities.shareText
import utilities.showProgressDialog

class InvitationCodeFragment : BaseFragment(), View.OnClickListener {
    /**
     * Written only by a successful fetch; until then, share and copy use this initial value.
     */
    private var invitationCode = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater?.inflate(R.layout.fragment_invitation_code, container, false)!!

        // The "groupId" argument must be present, because fetchInvitationCode takes a non-null
        // String.
        val groupId = arguments!!.getString("groupId")

        fetchInvitationCode(groupId)

        view.findViewById<ImageView>(Resources2.Id.back).setOnClickListener(this)
        view.findViewById<Button>(Resources2.Id.sendCode).setOnClickListener(this)
        view.findViewById<TextView>(Resources2.Id.copyCode).setOnClickListener(this)

        return view
    }

    /**
     * Matches the clicked view by identity against each button looked up again from the fragment's
     * root; clicks on any other view are ignored.
     */
    override fun onClick(view: View?) {
        when (view) {
            this.view?.findViewById<ImageView>(Resources2.Id.back) -> {
                activity!!.onBackPressed()
            }
            this.view?.findViewById<Button>(Resources2.Id.sendCode) -> {
                shareText(context!!, invitationCode)
            }
            this.view?.findViewById<TextView>(Resources2.Id.copyCode) -> {
                copyToClipboard(context!!, invitationCode)
            }
        }
    }

    private fun fetchInvitationCode(groupId: String) {
        // Shown before the request and dismissed in both callbacks, so it covers the whole network
        // round trip.
        val progressDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        ApiClient.getGroupCode(groupId, object : JsonCallback {
            override fun onSuccess(body: Any?) {
                val apiResponse = body as ApiResponse<GroupResponse>
                // The first flag stops success handling; when the second is also set, the progress
                // dialog is replaced by a retry dialog.
                val (shouldReturn, shouldShowDialog) = handleResponse(context, apiResponse)

                if (shouldReturn) {
                    if (shouldShowDialog) {
                        progressDialog.dismiss()
                        DialogHelper.showNoInternetDialog(context!!, true) {
                            // Retrying reruns the whole fetch with the same group id, including a
                            // fresh progress dialog.
                            fetchInvitationCode(groupId)
                        }
                    }
                } else {
                    // handle success
                    val data = apiResponse.data
                    // Throws if the response has no data, no group or no code.
                    invitationCode = data?.group?.code!!

                    // If the fragment's view is already gone, the text is skipped, but the code is
                    // still kept for share and copy.
                    view?.findViewById<TextView>(Resources2.Id.invitationCode)?.text =
                        invitationCode
                }

                progressDialog.dismiss()
            }

            override fun onFailure(call: Any?) {
                // Each retry starts a new fetch with its own progress dialog; none once the screen is left.
                if (context != null) DialogHelper.showNoInternetDialog(context!!, true) {
                    fetchInvitationCode(groupId)
                }
                progressDialog.dismiss()
            }
        })
    }
}
