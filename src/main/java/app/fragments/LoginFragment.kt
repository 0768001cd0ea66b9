/*
 * Runs phone-number login: it picks a country from the network, lets the user change it through
 * the country picker, checks the typed number with libphonenumber and sends it to the server to
 * request an SMS code. The countryIso field is the shared state that ties the country on screen to
 * the region used for parsing. The server reply decides the next screen: SMS verification,
 * sign-up, location permission or the main activity. Profile data and settings are saved to
 * preferences along the way.
 */
package app.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.model.ApiResponse
import app.model.AppSettings
import app.userstats.Country
import app.userstats.CountryHelper
import app.userstats.DialogHelper
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import connection.ApiClient
import connection.JsonCallback
import java.util.Locale
import java.util.regex.Pattern
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import belvidor.findmap.map.MainActivity
import belvidor.resources.Resources2
import utilities.PermissionHelper
import utilities.getAndroidId
import utilities.getPreference
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.putPreference
import utilities.putPreferenceTyped
import utilities.showProgressDialog
import utilities.toJson

class LoginFragment : BaseFragment(), View.OnClickListener {

    /**
     * Fallback used when the network ISO matches no known country.
     */
    private val defaultCountryCode = "us" //default

    /**
     * Region used when parsing the typed number: first the network ISO from onCreate, then the
     * code of the country shown on screen.
     */
    private var countryIso = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // networkCountryIso can be blank, for instance when no network is registered; the lookup
        // in onCreateView then falls back to the default.
        val telephonyManager = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        countryIso = telephonyManager.networkCountryIso
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_login, container, false)!!

        view.findViewById<ImageView>(Resources2.Id.back).setOnClickListener(this)
        view.findViewById<RelativeLayout>(Resources2.Id.countryLayout).setOnClickListener(this)
        view.findViewById<Button>(Resources2.Id.login).setOnClickListener(this)

        // If the network ISO has no entry, the "us" entry is tried instead, and country!! below
        // throws if that one is missing too.
        var country: Country? = CountryHelper.findCountryByCode(context!!, countryIso)
        if (country == null) country = CountryHelper.findCountryByCode(context!!, defaultCountryCode)
        showCountry(view, country!!)
        countryIso = country.code // numbers are parsed for the country shown, the default too

        // The watcher turns the login button on and off with the text, and Enter triggers the same
        // login click that onClick handles.
        view.findViewById<EditText>(Resources2.Id.phoneNumber).addTextChangedListener(PhoneTextWatcher(view))
        view.findViewById<EditText>(Resources2.Id.phoneNumber).setOnKeyListener(EnterKeyListener(view))

        return view
    }

    /**
     * Hides the keyboard before the fragment leaves the screen; view may already be null, so the
     * lookup is null-safe.
     */
    override fun onPause() {
        val editText = view?.findViewById<EditText>(Resources2.Id.phoneNumber)
        hideKeyboard(editText)
        super.onPause()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.back) {
            activity!!.onBackPressed()
        } else if (v.id == R.id.countryLayout) {
            // The picker reports back through the callback, which updates both countryIso and the
            // labels so that parsing follows what is shown.
            val countriesFragment = (activity as LoginActivity).showCountriesFragment() as CountriesFragment
            countriesFragment.setResultCallback(object : ResultCallback {
                override fun onResult(country: Country) {
                    countryIso = country.code
                    showCountry(view, country)
                }
            })
        } else if (v.id == R.id.login) {
            // Checks run in this order: empty input, then any pattern match, then libphonenumber
            // parsing and validity.
            val phoneNumber = view?.findViewById<EditText>(Resources2.Id.phoneNumber)?.text.toString().trim()

            val pattern = Pattern.compile("[^[0-9]*$]")
            // find() looks for a match anywhere in the input, so a single match rejects the whole
            // input with the same toast as empty input.
            val m = pattern.matcher(phoneNumber)

            if (TextUtils.isEmpty(phoneNumber)) {
                Toast.makeText(context, getString(R.string.please_enter_your_phone_number), Toast.LENGTH_LONG).show()
                return
            } else if (m.find()) {
                Toast.makeText(context, getString(R.string.please_enter_your_phone_number), Toast.LENGTH_LONG).show()
                return
            } else {
                val phoneUtil = PhoneNumberUtil.getInstance()
                val phoneNumberString: String
                try {
                    // Numbers typed without a leading plus are read as national numbers of
                    // countryIso; parse throws NumberParseException for text it cannot read.
                    val phoneNumberProto = phoneUtil.parse(phoneNumber, countryIso.toUpperCase())
                    val isValid = phoneUtil.isValidNumber(phoneNumberProto)
                    if (isValid) {
                        // Builds a plus-prefixed string from the numeric parts, e.g. country code
                        // 1 and national number 2015550123 give "+12015550123".
                        phoneNumberString = String.format(Locale.US, "+%d%d", phoneNumberProto.countryCode, phoneNumberProto.nationalNumber)
                        requestVerificationCode(phoneNumberString)
                    } else {
                        // A number that parses but is invalid gets the same alert as one that
                        // cannot be parsed; only the dismiss listener differs.
                        AlertDialog.Builder(context!!)
                                .setTitle(R.string.invalid_phone_number)
                                .setMessage(R.string.the_phone_number_you_entered_is_invalid)
                                .setPositiveButton(R.string.ok, InvalidNumberDismissListener)
                                .create().show()
                    }
                } catch (e: NumberParseException) {
                    AlertDialog.Builder(context!!)
                            .setTitle(R.string.invalid_phone_number)
                            .setMessage(R.string.the_phone_number_you_entered_is_invalid)
                            .setPositiveButton(R.string.ok, ParseErrorDismissListener)
                            .create().show()
                }
            }
        }
    }

    /**
     * Writes the flag emoji, country name and dial code into the given view; a null view leaves
     * everything unchanged.
     */
    private fun showCountry(view: View?, country: Country) {
        view?.findViewById<TextView>(Resources2.Id.countryFlag)?.text = CountryHelper.toFlagEmoji(country.code)
        view?.findViewById<TextView>(Resources2.Id.countryName)?.text = country.name
        view?.findViewById<TextView>(Resources2.Id.phoneNumberCode)?.text = country.dial_code
    }

    /**
     * Shows a progress dialog, sends the number with the stored push id and device id, and routes
     * on the reply; each retry calls this method again with the same number.
     */
    private fun requestVerificationCode(phone: String) {
        val progressDialog = showProgressDialog(context!!, getString(R.string.please_wait))

        // pushId may be absent and is then passed as null, while androidId!! throws if no id comes
        // back.
        val pushId = getPreference(context!!, "pushid") as String?
        val androidId = getAndroidId(context!!)!!

        ApiClient.sendVerificationSms(phone, pushId, androidId, object : JsonCallback {
            override fun onSuccess(body: Any?) {
                val response = body as ApiResponse<AppSettings>

                // handleResponse yields two flags: when the first is set nothing is saved, and the
                // second decides whether this fragment reacts at all.
                val result = handleResponse(activity, response)
                if (result.first) {
                    if (result.second) {
                        // Error code 1027 shows a toast and still opens SMS verification with a
                        // fixed counter of 5; any other handled error offers a retry.
                        if (response.error?.code == 1027) {
                            Toast.makeText(context, getString(R.string.verification_is_not_allowed_anymore_for_this_number_today), Toast.LENGTH_LONG).show()

                            (activity as LoginActivity).showSmsVerificationFragment(phone, 5)
                        } else {
                            DialogHelper.showNoInternetDialog(context) {
                                requestVerificationCode(phone)
                            }
                        }
                    }
                } else {
                    // isVerified!! throws when data or userVerification is missing, so a reply
                    // that reaches this point must carry them.
                    if (response.data?.userVerification?.isVerified!!) {
                        // Stores profile, device, chat, reasons, status and update settings as
                        // preferences before the user is marked as logged in.
                        putPreference(context!!, "user", response.data?.user?.toJson())
                        putPreference(context!!, "user_device", response.data?.userDevice?.toJson())
                        putPreference(context!!, "chat", response.data?.chat?.toJson())
                        putPreference(context!!, "reasons", response.data?.reasons?.toJson())
                        putPreference(context!!, "status", response.data?.status?.toJson())
                        putPreference(context!!, "auto_update_distance_driving", response.data?.autoUpdateDistanceDriving)
                        putPreference(context!!, "auto_update_distance_walking", response.data?.autoUpdateDistanceWalking)
                        putPreference(context!!, "auto_update_time", response.data?.autoUpdateTime)
                        putPreference(context!!, "realtime_auto_refresh_update", response.data?.realtimeAutoRefreshUpdate)
                        putPreference(context!!, "max_time_between_points", response.data?.maxTimeBetweenPoints)

                        putPreferenceTyped(context!!, "is_logged_in", true, Boolean::class)

                        // Next screen: sign-up when the full name is empty, otherwise location
                        // permission if coarse location is not granted, otherwise the main
                        // activity, which also finishes this one.
                        if (TextUtils.isEmpty(response.data?.user?.fullname)) {
                            (activity as LoginActivity).showSignUpFragment()
                        } else {
                            if (!PermissionHelper.hasPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                (activity as LoginActivity).showLocationPermissionFragment()
                            } else {
                                startActivity(Intent(context, MainActivity::class.java))
                                activity!!.finish()
                            }
                        }

                        // Runs after navigation has been requested, while the fragment's view may
                        // still be attached.
                        hideKeyboard(view?.findViewById<EditText>(Resources2.Id.phoneNumber))
                    } else {
                        // When the user is not verified, the server's counter must be present and
                        // is passed to SMS verification; only the update settings are saved, not
                        // the profile.
                        val counter = response.data?.userVerification?.counter?.toInt()!!
                        (activity as LoginActivity).showSmsVerificationFragment(phone, counter)

                        putPreference(context!!, "auto_update_distance_driving", response.data?.autoUpdateDistanceDriving)
                        putPreference(context!!, "auto_update_distance_walking", response.data?.autoUpdateDistanceWalking)
                        putPreference(context!!, "auto_update_time", response.data?.autoUpdateTime)
                        putPreference(context!!, "realtime_auto_refresh_update", response.data?.realtimeAutoRefreshUpdate)
                        putPreference(context!!, "max_time_between_points", response.data?.maxTimeBetweenPoints)
                    }
                }

                // Dismissed last, whichever branch ran, the error branches included.
                progressDialog.dismiss()
            }

            // On failure, offers a retry dialog and closes this attempt's progress dialog; a retry
            // opens a new one.
            override fun onFailure(body: Any?) {
                DialogHelper.showNoInternetDialog(context) {
                    requestVerificationCode(phone)
                }

                progressDialog.dismiss()
            }
        })
    }
}
