/*
 * Shows the phone number a verification SMS went to, takes the code the user types in, and calls
 * ApiClient either to resend the SMS or to check the code. onCreateView reads the number and the
 * count of SMS already sent from the fragment arguments, then wires the code field and the back,
 * resend and submit views to onClick. onClick hands off to requestSmsCode or
 * submitVerificationCode. Each of those shows a progress dialog, passes the result through
 * handleResponse, and on error shows either a specific dialog or a retry dialog that calls the
 * same method again. On success both store server settings in preferences, and a verified code
 * also logs the user in and moves to the next screen.
 */
package app.fragments

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.model.AppSettings
import app.model.ApiResponse
import app.userstats.DialogHelper
import connection.ApiClient
import connection.JsonCallback
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import belvidor.findmap.map.MainActivity
import utilities.PermissionHelper
import utilities.getAndroidId
import utilities.getPreference
import utilities.getTimeZoneId
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.putPreference
import utilities.putPreferenceTyped
import utilities.showProgressDialog
import utilities.toJson
import java.util.Locale

class SmsVerificationFragment : BaseFragment(), View.OnClickListener {

    private var phoneNumber: String? = null
    /**
     * Count of SMS sent for this number today. It is read from the arguments in onCreateView,
     * compared with 5 before each resend, and shown as "n/5".
     */
    private var smsCounter = 1
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater?.inflate(R.layout.fragment_sms_verification, container, false)!!
        // The fragment must be created with arguments holding "phoneNumber" and "smsCounter". With
        // no bundle at all, arguments!! throws.
        phoneNumber = arguments!!.getString("phoneNumber")
        smsCounter = arguments!!.getInt("smsCounter")
        val phone = rootView.findViewById<TextView>(R.id.phoneNumber)
        // From Lollipop on, the number is formatted for the default locale's country. Older
        // releases fall back to the one-argument formatNumber.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) phone.text = PhoneNumberUtils.formatNumber(phoneNumber,
                Locale.getDefault().country)
        else phone.text = PhoneNumberUtils.formatNumber(phoneNumber)
        // Sent SMS count out of the 5 allowed per day
        val counter = rootView.findViewById<TextView>(R.id.smsVerificationCounter)
        // For example, a smsCounter of 2 is shown as "2/5".
        counter.text = String.format("%d/%d", smsCounter, 5)
        rootView.findViewById<EditText>(R.id.code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Submit is enabled as soon as the field holds any character, including spaces.
                // Those spaces are trimmed later in onClick.
                rootView.findViewById<Button>(R.id.submit).isEnabled = !TextUtils.isEmpty(s)
            }

            override fun afterTextChanged(s: Editable?) {
                // do nothing
            }
        })
        // Pressing Enter on key-down goes through the submit button's click, so it takes the same
        // path as tapping. Returning true consumes that key-down.
        rootView.findViewById<EditText>(R.id.code).setOnKeyListener { _, keyCode, event ->
            if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                rootView.findViewById<Button>(R.id.submit).performClick()
                true
            } else false
        }
        rootView.findViewById<ImageView>(R.id.back).setOnClickListener(this)
        rootView.findViewById<TextView>(R.id.resend).setOnClickListener(this)
        rootView.findViewById<Button>(R.id.submit).setOnClickListener(this)
        return rootView
    }

    override fun onClick(v: View?) {
        // The clicked view is matched against lookups in the current root view, so onClick only
        // works while the view exists.
        if (v == view?.findViewById<ImageView>(R.id.back)) activity!!.onBackPressed()
        else if (v == view?.findViewById<TextView>(R.id.resend)) {
            // At 5 the resend is refused locally with a toast and the server is not called. At 4
            // one more request is allowed, and if it succeeds the counter becomes 5.
            if (smsCounter < 5)
                requestSmsCode(phoneNumber!!)
            else Toast.makeText(context, getString(R.string.verification_is_not_allowed_anymore_for_this_number_today),
                    Toast.LENGTH_LONG).show()
        } else if (v == view?.findViewById<Button>(R.id.submit)) {
            val code = view?.findViewById<EditText>(R.id.code)?.text.toString()
            submitVerificationCode(phoneNumber!!, code.trim())
        }
    }

    /**
     * Asks the server to send a new SMS. Only a successful reply raises the local counter.
     */
    private fun requestSmsCode(number: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        val androidId = getAndroidId(context!!)!!
        // The stored push id may be null and is passed on unchanged. getAndroidId must return a
        // value, or the !! throws.
        ApiClient.sendVerificationSms(number, getPreference(context!!, "pushid") as String?, androidId, object : JsonCallback {
            override fun onSuccess(data: Any?) {
                val apiResponse = data as ApiResponse<AppSettings>
                // The first value of the pair marks an error. The second decides whether this
                // method shows a dialog for it; when it is false, nothing is shown here.
                val handle = handleResponse(activity, apiResponse)
                var er = handle.first
                var show = handle.second
                if (er) {
                    if (show) {
                        // 1027: no more verification SMS allowed for this number today
                        if (apiResponse.error?.code == 1027) {
                            val dialog = AlertDialog.Builder(context!!)
                                    .setMessage(getString(R.string.verification_is_not_allowed_anymore_for_this_number_today))
                                    .setPositiveButton(context!!.getString(R.string.ok), LimitDialogListener)
                            dialog.create().show()
                        } else DialogHelper.showNoInternetDialog(context) { requestSmsCode(number) }
                    }
                } else {
                    // The counter and its "n/5" label change only after the server accepted the
                    // resend.
                    smsCounter++
                    view?.findViewById<TextView>(R.id.smsVerificationCounter)?.text = String.format("%d/%d", smsCounter, 5)
                    val settings = apiResponse.data
                    // If the reply carries no data, null values are stored for each key.
                    putPreference(context!!, "auto_update_distance_driving", settings?.autoUpdateDistanceDriving)
                    putPreference(context!!, "auto_update_distance_walking", settings?.autoUpdateDistanceWalking)
                    putPreference(context!!, "auto_update_time", settings?.autoUpdateTime)
                    putPreference(context!!, "realtime_auto_refresh_update", settings?.realtimeAutoRefreshUpdate)
                    putPreference(context!!, "max_time_between_points", settings?.maxTimeBetweenPoints)
                }
                // The progress dialog is dismissed on every success path, whether or not there was
                // an error.
                loadingDialog.dismiss()
            }

            override fun onFailure(data: Any?) {
                // Every transport failure offers a retry, and each retry opens its own progress
                // dialog.
                DialogHelper.showNoInternetDialog(context) { requestSmsCode(number) }
                loadingDialog.dismiss()
            }
        })
    }

    /**
     * Sends the trimmed code together with the device details. On success it stores the session
     * data and picks the next screen.
     */
    private fun submitVerificationCode(number: String, code: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        val androidId = getAndroidId(context!!)!!
        // The device's time zone id is sent along with the code.
        val timeZoneId = getTimeZoneId()
        ApiClient.verifyRegistration(number, getPreference(context!!, "pushid") as String?, androidId, code, timeZoneId, object : JsonCallback {
            override fun onSuccess(data: Any?) {
                val apiResponse = data as ApiResponse<AppSettings>
                val handle = handleResponse(activity, apiResponse)
                var er = handle.first
                var show = handle.second
                if (er) {
                    if (show) {
                        // 1028: the entered code is wrong
                        if (apiResponse.error?.code == 1028) {
                            val dialog = AlertDialog.Builder(context!!)
                                    .setMessage(getString(R.string.wrong_verification_code))
                                    .setPositiveButton(R.string.ok, WrongCodeDialogListener)
                            dialog.create().show()
                        } else DialogHelper.showNoInternetDialog(context) { submitVerificationCode(number, code) }
                    }
                    // On error the dialog is dismissed here. On success it is dismissed after
                    // navigation has started.
                    loadingDialog.dismiss()
                } else {
                    val settings = apiResponse.data
                    // Object data is stored as JSON strings; scalar settings are stored as they
                    // are.
                    putPreference(context!!, "user", settings?.user?.toJson())
                    putPreference(context!!, "user_device", settings?.userDevice?.toJson())
                    putPreference(context!!, "chat", settings?.chat?.toJson())
                    putPreference(context!!, "reasons", settings?.reasons?.toJson())
                    putPreference(context!!, "status", settings?.status?.toJson())
                    putPreference(context!!, "auto_update_distance_driving", settings?.autoUpdateDistanceDriving)
                    putPreference(context!!, "auto_update_distance_walking", settings?.autoUpdateDistanceWalking)
                    putPreference(context!!, "auto_update_time", settings?.autoUpdateTime)
                    putPreference(context!!, "realtime_auto_refresh_update", settings?.realtimeAutoRefreshUpdate)
                    putPreference(context!!, "max_time_between_points", settings?.maxTimeBetweenPoints)
                    // is_logged_in is written through the typed variant so it is stored as a
                    // Boolean.
                    putPreferenceTyped(context!!, "is_logged_in", true, Boolean::class)
                    val fullname = settings?.user?.fullname
                    val isEmptyFullname = TextUtils.isEmpty(fullname)
                    // A null or empty full name sends the user to sign-up. This cast, like the one
                    // below it, requires the host activity to be LoginActivity.
                    if (isEmptyFullname) {
                        (activity as LoginActivity).showSignUpFragment()
                    } else {
                        // Without coarse location permission, the permission screen comes before
                        // the main screen.
                        if (!PermissionHelper.hasPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION))
                            (activity as LoginActivity).showLocationPermissionFragment()
                        else {
                            // MainActivity is started and the login activity finished, so Back
                            // does not return to verification.
                            startActivity(Intent(context, MainActivity::class.java))
                            activity!!.finish()
                        }
                    }
                    loadingDialog.dismiss()
                    // The keyboard is hidden only after a successful verification.
                    hideKeyboard(view?.findViewById<EditText>(R.id.code))
                }
            }

            override fun onFailure(data: Any?) {
                DialogHelper.showNoInternetDialog(context) { submitVerificationCode(number, code) }
                loadingDialog.dismiss()
            }
        })
    }

    /**
     * Positive-button listeners for the two error dialogs. They do nothing, so OK only closes the
     * dialog.
     */
    private object LimitDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // do nothing
        }
    }

    private object WrongCodeDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // do nothing
        }
    }
}
