/*
 * Routes each app launch to the right first screen. onCreate starts Firebase and
 * Crashlytics/Answers, stores the push token, then picks one path. If the stored
 * "should_call_app_initialize" flag is set, the app-initialize call runs. Otherwise a saved login
 * leads to loading the user and opening LoginActivity or MainActivity, and no login shows the
 * onboarding fragment. Network errors open a no-internet dialog whose retry calls the same method
 * again. All methods use the shared context from BaseActivity, so setContext(this) must run before
 * any of them.
 */
package belvidor.findmap.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper.showNoInternetDialog
import app.fragments.OnboardingFragment
import io.fabric.sdk.android.Fabric
import app.model.ApiResponse
import app.model.AppSettings
import app.model.UserVerification
import belvidor.find_phone_friends.map.R
import utilities.PermissionHelper
import utilities.getCurrentFragment
import utilities.getPreference
import utilities.getPreferenceTyped
import utilities.getTimeZoneId
import utilities.handleResponse
import utilities.logInfo
import utilities.putPreference
import utilities.putPreferenceTyped
import utilities.toJson

/**
 * Director of application flow
 */
class MasterActivity : BaseActivity() {

    /**
     * Holds the "from" extra of the launching intent; it stays null when the extra is absent.
     */
    private var fromSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        Fabric.with(this, Crashlytics())
        Fabric.with(this, Answers())
        setContentView(R.layout.activity_master)
        setContext(this)

        // setup device
        // ------------
        val refreshedToken = FirebaseInstanceId.getInstance().getToken()
        // appContext is set in MyApplication.onCreate, so it is non-null here; loadUserAndNavigate
        // later reads this "pushid" value and sends it to the server.
        appContext!!.putPreference("pushid", refreshedToken)

        if (intent.hasExtra("from")) {
            fromSource = intent.getStringExtra("from")
        }

        // check if app initialize request should we called
        val shouldCallAppInitialize = context!!.getPreferenceTyped("should_call_app_initialize", Boolean::class, true) as Boolean
        // The flag defaults to true, so a fresh install always calls initializeApp. It is cleared
        // only after a successful app-initialize call, so any error makes the next launch try again.
        if (shouldCallAppInitialize) {
            // call app initialize
            initializeApp()
        } else {
            // check if user logged in
            val isLoggedIn = context!!.getPreferenceTyped("is_logged_in", Boolean::class) as Boolean
            // Reached only once app-initialize has succeeded on some earlier launch.
            if (isLoggedIn) {
                // loads the user, then navigates to the main activity or the login activity
                loadUserAndNavigate()
            } else {
                // No saved login, so the user starts at onboarding.
                showStartScreen()
            }
        }
    }

    private fun showStartScreen() {
        val fm = supportFragmentManager
        // The fragment is replaced only when onboarding is not already showing, so a second call
        // does not rebuild the screen.
        if(getCurrentFragment(fm) == null ||  getCurrentFragment(fm) !is OnboardingFragment){
            val fragment = OnboardingFragment()
            val ft = fm.beginTransaction()
            logInfo("callStartScreenPagerFragment")
            ft.replace(R.id.fragmentContainer, fragment, "callStartScreenPagerFragment")
            ft.commit()
        }
    }

    private fun initializeApp() {
        ApiClient.appInitialize(object : JsonCallback {
            override fun onSuccess(response: Any?) {
                val response = response as ApiResponse<UserVerification>
                // handleResponse returns a pair: first is true when the request failed and should
                // be retried, and second is true when the cause was no internet connection.
                val errorData = handleResponse(context as Activity, response)
                val callAgain = errorData.first
                val noInternet = errorData.second
                // When the error is not a connection problem, no dialog is shown and nothing
                // happens until the next launch, which retries because the flag is still true.
                if (callAgain) {
                    if (noInternet) {
                        // The retry lambda calls initializeApp again, so the app keeps asking
                        // until a call succeeds or the user leaves the dialog.
                        showNoInternetDialog(context!!, true) {
                            initializeApp()
                        }
                    }
                    // do not set app status to initialized if there is an error
                } else {
                    // Clearing the flag sends later launches down the login check in onCreate.
                    context!!.putPreferenceTyped("should_call_app_initialize", false, Boolean::class)
                    showStartScreen()
                }
            }

            override fun onFailure(response: Any?) {
                showNoInternetDialog(context!!, true) {
                    initializeApp()
                }
            }
        })
    }

    private fun loadUserAndNavigate() {
        // Marks when user loading began; each exit path of the callback sets it back to -1L.
        context!!.putPreferenceTyped("userInitializeStartTime", System.currentTimeMillis(), Long::class)
        // Sends the stored push token and the device time zone id.
        ApiClient.initializeUser(context!!.getPreference("pushid") as String?, getTimeZoneId(), object : JsonCallback {
            override fun onSuccess(response: Any?) {
                val response = response as ApiResponse<AppSettings>
                val errorData = handleResponse(context!!, response)
                val callAgain = errorData.first
                val noInternet = errorData.second
                if (callAgain) {
                    if (noInternet) {
                        showNoInternetDialog(context!!, true) {
                            loadUserAndNavigate()
                        }
                    }
                    // Resets the start time even though the call failed, because a retry sets it
                    // again.
                    context!!.putPreferenceTyped("userInitializeStartTime", -1L, Long::class)
                } else {

                    // continue initialize app

                    // save user devices
                    context!!.putPreference("user", response.data?.user?.toJson())
                    // Each value uses a safe call, so a null data or null field stores null
                    // instead of throwing.
                    context!!.putPreference("user_device", response.data?.userDevice?.toJson())
                    context!!.putPreference("chat", response.data?.chat?.toJson())
                    context!!.putPreference("reasons", response.data?.reasons?.toJson())
                    context!!.putPreference("status", response.data?.status?.toJson())
                    context!!.putPreference("auto_update_distance_driving", response.data?.autoUpdateDistanceDriving)
                    context!!.putPreference("auto_update_distance_walking", response.data?.autoUpdateDistanceWalking)
                    context!!.putPreference("auto_update_time", response.data?.autoUpdateTime)
                    context!!.putPreference("realtime_auto_refresh_update", response.data?.realtimeAutoRefreshUpdate)
                    context!!.putPreference("max_time_between_points", response.data?.maxTimeBetweenPoints)

                    // Reset before leaving this activity, so the marker never stays set after a
                    // successful load.
                    context!!.putPreferenceTyped("userInitializeStartTime", -1L, Long::class)
                    // navigate to correct screen
                    // ---------------------------
                    var intent = Intent(context, LoginActivity::class.java)
                    // Only a name that is present but empty counts. For example, fullname "" opens
                    // sign-up, while a null fullname or a null user falls through to the
                    // permission check.
                    if (response.data != null && response.data?.user != null && response.data?.user?.fullname != null && TextUtils.isEmpty(response.data?.user?.fullname)) {
                        // user has an empty name, start login activity on sign up
                        intent.putExtra("startFragment", "signup")
                    } else if (!PermissionHelper.hasPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // permission is not granted
                        intent.putExtra("startFragment", "locationPermission")
                    } else {
                        // signed in user
                        intent = Intent(context, MainActivity::class.java)
                        // Passes on the extras that started this activity, so whatever they carry
                        // reaches MainActivity.
                        val extras = this@MasterActivity.intent.extras
                        if (extras != null) {
                            intent.putExtras(extras)
                        }
                    }
                    // Whichever of the three intents was chosen is started here.
                    startActivity(intent)
                    // Finishing removes this routing screen from the back stack.
                    finish()
                }
            }

            // A transport failure is always treated as a connection problem and offers a retry.
            override fun onFailure(response: Any?) {
                showNoInternetDialog(context!!, true) {
                    loadUserAndNavigate()
                }
                // This runs right after the dialog is shown, so the start time is reset before any
                // retry begins.
                context!!.putPreferenceTyped("userInitializeStartTime", -1L, Long::class)
            }
        })
    }
}
