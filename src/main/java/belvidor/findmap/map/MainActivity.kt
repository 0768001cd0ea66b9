package belvidor.findmap.map

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import app.fragments.AddPlaceFragment
import app.fragments.ChatFragment
import app.fragments.CreateGroupFragment
import app.fragments.EditPlaceFragment
import app.fragments.FeedsFragment
import app.fragments.GroupMembersFragment
import app.fragments.GroupSettingsFragment
import app.fragments.InvitationCodeFragment
import app.fragments.JoinGroupFragment
import app.fragments.MainFragment
import app.fragments.MyGroupsFragment
import app.fragments.PlacesFragment
import app.fragments.ProfileFragment
import app.fragments.SettingsFragment
import app.fragments.StationaryFragment
import app.fragments.TripMapFragment
import app.model.Place
import app.model.Room
import belvidor.find_phone_friends.map.R
import app.userstats.FitnessHelper
import utilities.ChatManager
import utilities.PermissionHelper
import utilities.getCurrentFragment
import utilities.getPreferenceTyped
import utilities.logInfo
import utilities.putPreferenceTyped

class MainActivity : FragmentActivity() {
    var isOpen = false
    var permissionHelper: PermissionHelper? = null
    var isSpecialDevice = false
    /**
     * Starts empty, so every firstOrNull lookup on it gives null until a list is assigned.
     */
    var groups: MutableList<Room> = ArrayList()


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)

        context = this

        // The first-launch flag defaults to true and is written false right after the join screen
        // is shown, so that screen opens at most once per install. Exactly one of the two branches
        // below runs.
        val showJoinScreen = getPreferenceTyped(context!!, "should show join group screen", Boolean::class, true) as Boolean

        if (showJoinScreen) {
            // This is only checked on first launch; on later launches it stays false.
            isSpecialDevice = isOemManufacturer()
            showJoinGroupFragment()
            putPreferenceTyped(context!!, "should show join group screen", false, Boolean::class)
        }
        if (!showJoinScreen) {
            // The launching intent's extras are forwarded as is; each is null when the intent does
            // not carry it.
            showMainFragment(
                if (intent.hasExtra("groupId")) intent.getStringExtra("groupId") else null,
                if (intent.hasExtra("from")) intent.getStringExtra("from") else null)
        }

        // register chat receiver
        registerReceiver(chatReceiver, IntentFilter("action.chatmessage"))
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the latest battery intent at
        // once. This gives a level before the receiver gets its first change; -1 is used when the
        // extra is absent, the same as the field's starting value.
        val intent = registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        batteryLevel = level.toString()

    }


    /**
     * The entries are lower case, and matching ignores case.
     */
    private val oemManufacturers = arrayOf("huawei", "honor", "oppo", "xiaomi")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The step-count subscription starts only when request 4001 returns RESULT_OK; any other
        // result is passed straight to super.
        if (resultCode == RESULT_OK && requestCode == 4001) {
            FitnessHelper.subscribeToStepCount(this)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This is set in onCreate; the non-null assertions there depend on it being assigned first.
     */
    private var context: Context? = null
    override fun onResume() {
        super.onResume()

        // This is checked on every resume, not only at start, so revoking coarse location while
        // away sends the user to MasterActivity. This activity is not finished here.
        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startActivity(Intent(context, MasterActivity::class.java))
        }
    }

    /**
     * Both receivers registered in onCreate are unregistered here, so each registration must stay
     * paired with one unregistration. The chat manager is stopped only if getInstance returns one.
     */
    override fun onDestroy() {
        super.onDestroy()
        val chatManager = ChatManager.getInstance(context)
        chatManager?.let {
            it.removeListeners()
            it.shutdown()
        }
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(chatReceiver)
    }

    /**
     * MainFragment gets the first chance at back; returning true means it handled it, and the
     * activity does nothing more.
     */
    override fun onBackPressed() {
        val f = getCurrentFragment(supportFragmentManager)

        if (f is MainFragment) {
            if (f.onBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * Results go only to permissionHelper, and they are dropped while it is null.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Build.MANUFACTURER is compared without case, and the loop stops at the first match.
     */
    private fun isOemManufacturer(): Boolean {
        var isSpecial = false
        val manufacturer = Build.MANUFACTURER
        for (s in oemManufacturers) {
            if (s.equals(manufacturer, ignoreCase = true)) {
                isSpecial = true
                break
            }
        }
        return isSpecial
    }

    /**
     * If the join screen is already current, it is returned instead of stacking a second copy.
     * "showSkip" is the inverse of isFirstTime, and only the first-time case goes on the back
     * stack.
     */
    fun showJoinGroupFragment(isFirstTime: Boolean = false): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is JoinGroupFragment) {
            return f
        }

        val newFragment = JoinGroupFragment()
        val args = Bundle()
        args.putBoolean("showSkip", !isFirstTime)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callJoinGroupFragment"
        logInfo(tag)

        if (isFirstTime) {
            ft.addToBackStack(null)
        }
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    /**
     * The main screen is never put on the back stack, unlike most screens below.
     */
    fun showMainFragment(groupId: String? = null, from: String? = null): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is MainFragment) {
            return f
        }

        val newFragment = MainFragment()
        val args = Bundle()
        args.putString("from", from)
        args.putString("groupId", groupId)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callMainFragment"
        logInfo(tag)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showCreateGroupFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is CreateGroupFragment) {
            return f
        }

        val newFragment = CreateGroupFragment()

        val ft = fragmentManager.beginTransaction()
        val tag = "callCreateGroupFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showMyGroupsFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is MyGroupsFragment) {
            return f
        }

        val newFragment = MyGroupsFragment()
        val args = Bundle()
        // The selected group is the first one with sharing pending. It is null when there is none,
        // which includes when groups is empty.
        val group = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", group?.id)

        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callMyGroupsFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showPlacesFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is PlacesFragment) {
            return f
        }

        val newFragment = PlacesFragment()
        val args = Bundle()
        val g = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", g?.id)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callPlacesFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showAddPlaceFragment(p: Place? = null): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is AddPlaceFragment) {
            return f
        }

        val newFragment = AddPlaceFragment()
        val args = Bundle()
        val g = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", g?.id)
        // With no place given, the argument holds the text "null" rather than a null value,
        // because Kotlin's toString on null returns "null".
        args.putString("place", p?.json.toString())
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callAddPlaceFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showAddPlace() = showAddPlaceFragment()

    fun showPlaceDetails(place: Place) = showEditPlaceFragment(place)

    /**
     * Called by AddPlaceFragment once the server has created the place: the add screen is closed
     * and, when showDetails is set, the new place's details open over the list.
     */
    fun addPlace(place: Place, showDetails: Boolean) {
        supportFragmentManager.popBackStackImmediate()
        if (showDetails) {
            showEditPlaceFragment(place)
        }
    }

    fun showChatConversationFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is ChatFragment) {
            return f
        }

        val newFragment = ChatFragment()
        val args = Bundle()

        // first() throws NoSuchElementException when no group has sharing pending, so this screen
        // needs such a group to exist before it is called.
        val g = groups.first { x -> x.isSharingPending }
        args.putString("selectedGroupId", g.id)
        args.putString("roomName", g.roomName)
        args.putString("groupName", g.name)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callChatConversationFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showEditPlaceFragment(place: Place, isFirstTime: Boolean = false): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is EditPlaceFragment) {
            return f
        }

        val newFragment = EditPlaceFragment()
        val args = Bundle()
        args.putString("place", place.json)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callEditPlaceFragment"
        logInfo(tag)

        // On first-time use the back stack is skipped, so back does not return to the screen
        // underneath.
        if (!isFirstTime) {
            ft.addToBackStack(null)
        }
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showProfileFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is ProfileFragment) {
            return f
        }

        val newFragment = ProfileFragment()

        val ft = fragmentManager.beginTransaction()
        val tag = "callEditPlaceFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, "callProfileFragment")
        ft.commit()
        return newFragment
    }

    fun showSettingsFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is SettingsFragment) {
            return f
        }

        val newFragment = SettingsFragment()

        val ft = fragmentManager.beginTransaction()
        val tag = "callSettingsFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showInvitationCodeFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is InvitationCodeFragment) {
            return f
        }

        val newFragment = InvitationCodeFragment()
        val args = Bundle()
        val group = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("groupId", group?.id)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callInvitationCodeFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showBatteryFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is GroupMembersFragment) {
            return f
        }

        val newFragment = GroupMembersFragment()
        val args = Bundle()
        val group = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", group?.id)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callBatteryFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showPreferencesFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is GroupSettingsFragment) {
            return f
        }

        val newFragment = GroupSettingsFragment()
        val args = Bundle()
        val group = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", group?.id)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callPreferencesFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showFeedsFragment(): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is FeedsFragment) {
            return f
        }

        val newFragment = FeedsFragment()
        val args = Bundle()
        val group = groups.firstOrNull { x -> x.isSharingPending }
        args.putString("selectedGroupId", group?.id)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callFeedsFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showFullMapTripFragment(tripJson: String): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is TripMapFragment) {
            return f
        }

        val newFragment = TripMapFragment()
        val args = Bundle()
        args.putString("tripJson", tripJson)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callFullMapTripFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    fun showFullMapStationaryFragment(stationaryJson: String): Fragment {
        val fragmentManager = supportFragmentManager
        val f = getCurrentFragment(fragmentManager)

        if (f is StationaryFragment) {
            return f
        }

        val newFragment = StationaryFragment()
        val args = Bundle()
        args.putString("stationaryJson", stationaryJson)
        newFragment.setArguments(args)

        val ft = fragmentManager.beginTransaction()
        val tag = "callFullMapStationaryFragment"
        logInfo(tag)

        ft.addToBackStack(null)
        ft.replace(R.id.fragmentContainer, newFragment, tag)
        ft.commit()
        return newFragment
    }

    /**
     * Kept as text and holds "-1" until a level has been read. The receiver below falls back to 0,
     * not -1, when the extra is missing.
     */
    var batteryLevel = "-1"
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            batteryLevel = level.toString()
        }
    }

    /**
     * When a chat message arrives, its group is marked unread first. It is marked read again only
     * if ChatFragment is showing and the selected group (the first one with sharing pending)
     * matches the message's groupId. Because of this order, a chat that is open ends up read.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val groupId = intent.getStringExtra("groupId")
            val g = groups.firstOrNull { x -> x.id == groupId }
            g?.isChatRead = false

            val fragmentManager = supportFragmentManager
            val f = getCurrentFragment(fragmentManager)

            if (f is ChatFragment) {
                val selectedGroup = groups.firstOrNull { x -> x.isSharingPending }
                if (selectedGroup?.id == groupId) {
                    // This looks up the same group found by groupId above and marks it read, which
                    // undoes the unread flag for the chat that is on screen.
                    val selectedPref = groups.firstOrNull { g -> g.id == groupId }
                    selectedPref?.isChatRead = true
                }
            }
        }
    }

}
