/*
 * Hosts the sign-in flow by swapping fragments in one container. onCreate sets the inherited
 * context, stores the Firebase push token as a preference, then picks a start fragment from the
 * "startFragment" extra, or shows the login fragment when the intent has no extras. Each show
 * method first checks the current fragment's type and does nothing new if it already matches;
 * otherwise it replaces the container content. Only the countries fragment goes onto the back
 * stack. Permission results are relayed to whichever PermissionHelper a fragment registered.
 */
package belvidor.findmap.map

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.google.firebase.iid.FirebaseInstanceId
import app.fragments.CountriesFragment
import app.fragments.LocationPermissionFragment
import app.fragments.LoginFragment
import app.fragments.SignUpFragment
import app.fragments.SmsVerificationFragment
import belvidor.find_phone_friends.map.R
import utilities.PermissionHelper
import utilities.getCurrentFragment
import utilities.logInfo
import utilities.putPreference

class LoginActivity : BaseActivity() {


    //receives the permission results of this activity on behalf of the fragment that set it
    private var permissionListener: PermissionHelper? = null

    /**
     * Distinct from the private cache in BaseActivity; only this class's findCachedView override
     * reads and fills it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun setPermissionListener(genericListener: PermissionHelper?) {
        this.permissionListener = genericListener
    }

    fun getPermissionListener(): PermissionHelper? {
        return permissionListener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Must come before putPreference below, which unwraps getContext() with !! and would throw
        // if it were still null.
        this.setContext(this@LoginActivity)
        //firebase push id
        val mDatabase = FirebaseInstanceId.getInstance()
        val pushid = mDatabase.getToken()
        putPreference(this.getContext()!!, "pushid", pushid)

        val intent = this.intent
        // When extras are present, only "signup" and "locationPermission" start a fragment,
        // through an immediately invoked lambda; any other value shows no fragment here.
        if (intent.extras != null)
        //start the fragment requested by the caller
        {
            { if (this.intent.getStringExtra("startFragment") == "signup") {
                this.showSignUpFragment()
                }
            else if (this.intent.getStringExtra("startFragment") == "locationPermission") { this.showLocationPermissionFragment()} else {} }()
        } else
        //normal
            this.showLoginFragment()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: kotlin.Array<out String>, grantResults: IntArray) {

        // When no listener is set, the results are dropped.
        permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showLoginFragment() {
        val fragmentManager = supportFragmentManager
        // If the same type is already showing, it is left in place rather than recreated by a new
        // replace.
        if (getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager) is LoginFragment) {
            return
        }
        val loginFragment = LoginFragment()
        val fragmentTransaction = fragmentManager.beginTransaction()
        logInfo("callLoginFragment")
        fragmentTransaction.replace(R.id.fragmentContainer, loginFragment, "callLoginFragment")
        fragmentTransaction.commit()
    }

    fun showSmsVerificationFragment(phoneNumber: String?, smsCounter: Int) {
        val fragmentManager = supportFragmentManager
        // Returning here keeps the showing fragment's old phoneNumber and smsCounter arguments,
        // and the new values are ignored.
        if (getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager) is SmsVerificationFragment) {
            return
        }
        val smsVerificationFragment = SmsVerificationFragment()
        val b = Bundle()
        b.putString("phoneNumber", phoneNumber)
        b.putInt("smsCounter", smsCounter)
        // Arguments travel in a Bundle so they survive the system recreating the fragment.
        smsVerificationFragment.setArguments(b)
        val fragmentTransaction = fragmentManager.beginTransaction()
        logInfo("callSmsVerificationCodeFragment")
        fragmentTransaction.replace(R.id.fragmentContainer, smsVerificationFragment, "callSmsVerificationCodeFragment")
        fragmentTransaction.commit()
    }

    fun showSignUpFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        if (getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager) is SignUpFragment) {
            // Returns the live instance so callers can reach whichever fragment is showing.
            return getCurrentFragment(fragmentManager)!!
        }
        val signUpFragment = SignUpFragment()
        val fragmentTransaction = fragmentManager.beginTransaction()
        logInfo("callSignUpFragment")
        fragmentTransaction.replace(R.id.fragmentContainer, signUpFragment, "callSignUpFragment")
        fragmentTransaction.commit()
        // commit() is asynchronous, so the returned fragment is not yet attached when this
        // returns.
        return signUpFragment
    }

    fun showLocationPermissionFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        if (getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager) is LocationPermissionFragment) {
            return getCurrentFragment(fragmentManager)!!
        }
        val locationPermissionFragment = LocationPermissionFragment()
        val fragmentTransaction = fragmentManager.beginTransaction()
        logInfo("callLocationPermissionFragment")
        fragmentTransaction.replace(R.id.fragmentContainer, locationPermissionFragment, "callLocationPermissionFragment")
        fragmentTransaction.commit()
        return locationPermissionFragment
    }

    fun showCountriesFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        if (getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager) is CountriesFragment) {
            return getCurrentFragment(fragmentManager)!!
        }
        val countriesFragment = CountriesFragment()
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The only show method that adds to the back stack, so Back pops the country list and
        // restores the previous fragment.
        fragmentTransaction.addToBackStack(null)
        logInfo("callCountriesFragment")
        fragmentTransaction.replace(R.id.fragmentContainer, countriesFragment, "callCountriesFragment")
        fragmentTransaction.commit()
        return countriesFragment
    }

    /**
     * Same lookup as the base version but backed by this class's own map; getOrPut again re-runs
     * findViewById for ids whose result was null.
     */
    override fun findCachedView(resId: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache.getOrPut(resId) { findViewById(resId) }
    }
}
