/*
 * Shows and edits the settings of one group. onCreateView finds the group whose id matches the
 * "selectedGroupId" argument in MainActivity.groups, then fills the four switches and the speed
 * label from it. onClick sends each tap to one of three actions: going back, saving through
 * ApiClient.editGroupSettings, or opening SpeedLimitDialogFragment. The speedLimit field holds the
 * chosen limit between these steps, so the dialog and the save both read the same value.
 */
package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.userstats.DialogHelper
import connection.ApiClient
import connection.JsonCallback
import kotlinx.android.synthetic.main.fragment_preferences.view.*
import app.model.GroupResponse
import app.model.ApiResponse
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.handleResponse
import utilities.showProgressDialog

class GroupSettingsFragment : BaseFragment(), View.OnClickListener {

    private var groupId: String? = null
    private var speedLimit: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater?.inflate(R.layout.fragment_preferences, container, false)!!

        groupId = arguments!!.getString("selectedGroupId")

        // first throws NoSuchElementException when no group has this id, so the argument must name
        // a group already loaded in MainActivity.
        val group = (activity as MainActivity).groups.first { it.id == groupId }

        // A group with no stored limit starts at "120". The label then shows "120Km", and that
        // value is sent on save unless the user picks another.
        speedLimit = group.speedLimit ?: "120"

        view.locationSwitch.isChecked = group.isLocationSharing

        view.accidentSwitch.isChecked = group.isAccidentPushEnabled

        view.speedLimitSwitch.isChecked = group.isSpeedPushEnabled

        view.visibilitySwitch.isChecked = group.isVisible

        view.speedLimit.text = "%sKm".format(speedLimit)

        view.back.setOnClickListener(this)
        view.save.setOnClickListener(this)
        view.speedLimit.setOnClickListener(this)

        return view
    }

    override fun onClick(view: View?) {
        // The clicked view is matched by identity against the views looked up from this fragment's
        // root view.
        when (view) {
            this.view?.back -> activity!!.onBackPressed()
            this.view?.save -> saveGroupSettings(
                groupId!!,
                speedLimit!!,
                this.view?.speedLimitSwitch?.isChecked!!,
                this.view?.accidentSwitch?.isChecked!!,
                this.view?.locationSwitch?.isChecked!!,
                this.view?.visibilitySwitch?.isChecked!!
            )
            this.view?.speedLimit -> {
                val dialog = SpeedLimitDialogFragment.newInstance()

                dialog.setActions(object : SpeedLimitDialogFragment.SpeedLimitActions {
                    override fun onSpeedLimitSelected(speedLimit: String) {
                        // The field and the label are both updated, so a later save sends the
                        // limit picked here.
                        this@GroupSettingsFragment.speedLimit = speedLimit

                        this@GroupSettingsFragment.view?.speedLimit?.text = "%sKm".format(speedLimit)
                    }
                })

                // The current limit is handed to the dialog before it is shown.
                dialog.setSelectedSpeedLimit(speedLimit!!)

                dialog.show(fragmentManager, "speedLimitsDialogFragment")
            }
        }
    }

    private fun saveGroupSettings(
        groupId: String, speedLimit: String,
        speedLimitEnabled: Boolean,
        accidentEnabled: Boolean,
        locationEnabled: Boolean,
        visibilityEnabled: Boolean
    ) {
        val loadingDialog = showProgressDialog(
            context!!,
            getString(R.string.please_wait)
        )

        ApiClient.editGroupSettings(
            groupId, speedLimit,
            speedLimitEnabled, accidentEnabled,
            locationEnabled, visibilityEnabled,
            object : JsonCallback {
                override fun onSuccess(o: Any?) {
                    // This is an unchecked cast, so the callback must receive an ApiResponse here.
                    val apiResponse = o as ApiResponse<GroupResponse>
                    val result = handleResponse(context!!, apiResponse)

                    // When result.first and result.second are both true, a no-internet dialog
                    // offers to repeat the save with the same six arguments. When result.first is
                    // false, the save counts as done: MainActivity.isOpen is set and the screen
                    // closes through a back press.
                    if (result.first) {
                        if (result.second)
                            DialogHelper.showNoInternetDialog(context!!) {
                                saveGroupSettings(groupId, speedLimit, speedLimitEnabled, accidentEnabled, locationEnabled, visibilityEnabled)
                            }
                    }
                    else {
                        (activity as MainActivity).isOpen = true

                        activity!!.onBackPressed()
                    }

                    // The progress dialog is closed on every success path; a retry opens its own
                    // through saveGroupSettings.
                    loadingDialog.dismiss()
                }

                override fun onFailure(o: Any?) {
                    // A failure offers the same retry as the success path. Retrying runs the whole
                    // save again with the values captured at the first tap.
                    DialogHelper.showNoInternetDialog(context!!) {
                        saveGroupSettings(groupId, speedLimit, speedLimitEnabled, accidentEnabled, locationEnabled, visibilityEnabled)
                    }

                    loadingDialog.dismiss()
                }
            })
    }
}
