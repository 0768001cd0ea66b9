/*
 * Shows a map of the members of the selected group, with a drawer listing the user's groups and a
 * bottom sliding menu listing the members, and lets the user look back at members' positions for
 * chosen days and time slots. onCreate starts location, activity and step-count updates, schedules
 * an alarm and connects the chat. onCreateView reads the stored user, starts the map and builds
 * the groups list. onResume then either reuses the groups held by MainActivity or fetches them,
 * and selectGroups picks one. State is shared through MainActivity.groups, where the group whose
 * isSharingPending is true is treated as the selected one, and through markers, boundsBuilder and
 * the slotUsers cache. googleMap is null between onPause and the next onResume, so map calls made
 * in that window do nothing.
 */
package app.fragments

import adapters.MenuGroupAdapter as GroupsAdapter
import adapters.GroupUserActions as GroupsAdapterListener
import android.Manifest
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import animation.AnimatorHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import dorvevan.CustomBottomSlidingMenu
import dorvevan.CustomInfoWindowAdapter
import dorvevan.CustomMapView
import dorvevan.CustomMarkerView
import dorvevan.CustomStatusView
import dorvevan.CustomTimeSections
import dorvevan.BottomSpaceDecoration as SpaceItemDecoration
import dorvevan.StringPairListener as StatusChangeListener
import app.userstats.AlarmHelper
import app.userstats.DialogHelper
import app.userstats.LocationUpdater
import app.userstats.LogHelper
import app.userstats.FitnessHelper
import app.model.Room as Group
import app.model.ReportList
import app.model.GroupPage
import app.model.ApiResponse
import app.model.User
import app.model.UserDevice
import java.text.SimpleDateFormat
import java.util.Calendar
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.dpToPx
import utilities.formatDateString
import utilities.getAndroidId
import utilities.getPreference
import utilities.handleResponse
import utilities.logout
import utilities.parseDateTime
import utilities.putPreference
import utilities.showProgressDialog
import utilities.ConnectionCallbacks
import utilities.ChatManager
import utilities.PermissionHelper

/**
 * Acts as its own click, map-ready, camera and marker-click listener. onCreateView registers it on
 * the buttons and the map view, and onMapReady registers it on the GoogleMap, so all of these
 * callbacks land in the overrides below.
 */
class MainFragment : BaseFragment(),
    View.OnClickListener,
    OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener {

    /**
     * SlidingMenuListener and GroupUsersRunnable reach the map state of a fragment through these.
     */
    companion object {
        fun clearMarkersOf(f: MainFragment) = f.clearMarkers()
        /**
         * Returns the live list. clearMarkers swaps in a new list rather than emptying this one,
         * so a reference kept across clearMarkers still points at the old markers.
         */
        fun getMarkersOf(f: MainFragment): MutableList<Marker> = f.markers
        /**
         * addUserMarker does not append to markers. A caller that wants the new marker found by
         * focusOnUser or updateMarkerSelection has to add it to the list from getMarkersOf itself.
         */
        fun addUserMarkerOf(f: MainFragment, googleMap: GoogleMap?, user: User?): Marker? = f.addUserMarker(googleMap, user)
        fun focusOnUserOf(f: MainFragment, user: User) = f.focusOnUser(user)
        fun loadUserGroupsOf(f: MainFragment) = f.loadUserGroups()
        fun moveCameraToBoundsOf(f: MainFragment) = f.moveCameraToBounds()
        /**
         * Null until focusOnUser draws the first circle. Each later focusOnUser call removes the
         * previous circle and stores the new one here.
         */
        fun getAccuracyCircleOf(f: MainFragment): Circle? = f.accuracyCircle
        /**
         * Null while the fragment is paused, and also before onMapReady or the onResume map
         * callback has run.
         */
        fun getGoogleMapOf(f: MainFragment): GoogleMap? = f.googleMap
    }

    /**
     * Set in onCreateView. Only moveToMyLocation reads it, and only when called with
     * triggerImmediately.
     */
    private var locationClient: FusedLocationProviderClient? = null
    private var googleMap: GoogleMap? = null
    /**
     * Every marker placed here carries its User in tag. onMarkerClick, updateMarkerSelection and
     * focusOnUser cast tag to User without checking, so any marker without a User tag would make
     * those casts throw.
     */
    private var markers: MutableList<Marker> = ArrayList()
    /**
     * Readable from outside but replaced only by clearMarkers. A fresh builder holds no points, so
     * moveCameraToBounds has nothing to frame until points are included.
     */
    var boundsBuilder: LatLngBounds.Builder? = null
        private set
    private val groupId = ""
    /**
     * Assigned in onCreateView. Reading it earlier, for example from onSignOut, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var myUser: User
    private var groupsAdapter: GroupsAdapter? = null
    private var accuracyCircle: Circle? = null
    /**
     * Cache of member lists per time slot, keyed by the date string in yyyy-MM-dd, a dash and the
     * slot time. If getDate gives D and the slot is 14:30, the key is "D-14:30". Entries are only
     * ever added, and clearMarkers leaves this map untouched, so switching groups keeps the slots
     * cached earlier.
     */
    private val slotUsers: MutableMap<String, List<User>> = LinkedHashMap()
    private var mapFragment: MapFragment? = null
    /**
     * Set when a map drag hides the controls. onCameraIdle reads it so that it brings the controls
     * back only after a drag, not after the code itself moved the camera.
     */
    private var menuHidden: Boolean = false
    private var topBarVisible: Boolean = false
    /**
     * While true, the next location fix animates the camera and then flips this to false. Later
     * fixes move the camera without animation until the my-location button sets it back to true.
     */
    private var followMyLocation: Boolean = true
    /**
     * Shows the chat badge only when the broadcast names the group currently flagged with
     * isSharingPending. If no group is flagged, selectedGroup is null, and the badge still shows
     * when the intent carries no groupId, since both sides of the comparison are then null.
     */
    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val groupId = intent.getStringExtra("groupId")
            val selectedGroup =
                (activity as MainActivity).groups.firstOrNull { it.isSharingPending }
            if (selectedGroup?.id == groupId) {
                view?.findViewById<ImageView>(R.id.chatNotification)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps this fragment instance across activity re-creation. markers, slotUsers and the
        // other fields therefore survive a configuration change instead of being rebuilt.
        setRetainInstance(true)

        // Any location mode other than high accuracy triggers the prompt. Confirming opens the
        // system location settings, and the cancel action is empty.
        if (AlarmHelper.getLocationMode(context!!) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            DialogHelper.showConfirmDialog(context,
                getString(R.string.high_accuracy_message),
                getString(R.string.change_mode),
                getString(R.string.cancel),
                {
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                },
                {
                })
        }

        // The stored update interval is read as text. An empty value falls back to 900.
        val updateTime =
            getPreference(context!!, "auto_update_time").toString().ifEmpty { 900L }
        // The value is treated as seconds and turned into milliseconds, so the default of 900
        // becomes 900000.
        val timeInterval = updateTime.toString().toLong() * 1000
        // Only the mode "walking" selects the walking distance preference. Any other stored mode
        // uses the driving one, and both fall back to "100", which becomes 100.0f on the next
        // line.
        val updateDistance =
            if (getPreference(context!!, "current_activity_mode") as String == "walking") {
                getPreference(
                    context!!,
                    "auto_update_distance_walking"
                ).toString().ifEmpty { "100" }
            } else {
                getPreference(
                    context!!,
                    "auto_update_distance_driving"
                ).toString().ifEmpty { "100" }
            }
        val distance = updateDistance.toString().toFloat()

        LocationUpdater.requestLocationUpdates(
            activity!!,
            timeInterval,
            distance
        )
        LocationUpdater.requestActivityUpdates(activity!!)
        FitnessHelper.subscribeToStepCount(activity!!)

        // triggerTimer is only logged. scheduleAlarm gets its own now-plus-3000 value, so the two
        // timestamps can differ by the few milliseconds between the calls.
        val triggerTimer = System.currentTimeMillis() + 3000
        LogHelper.logMessage(String.format("%s - %d", "MainFragment, onCreate", triggerTimer))

        AlarmHelper.scheduleAlarm(context!!, System.currentTimeMillis() + 3000)

        // A non-empty groupId argument is stored as selected_group, so the next selectGroups call
        // selects that group instead of the one already flagged.
        arguments!!.getString("groupId")?.let {
            if (!TextUtils.isEmpty(it)) {
                putPreference(context!!, "selected_group", it)
            }
        }

        // onReady enables the chat button only when the chat is connected and some group is
        // flagged as selected. When the fragment was opened with from set to "text", onReady then
        // clicks the enabled button to open the conversation straight away.
        registerChatListener(object : ConnectionCallbacks.ConnectionCallback {
            override fun onReady() {
                (view?.findViewById<ImageButton>(R.id.chatButton))?.let {
                    val enabled = ChatManager.getInstance(context)
                        .isConnected && (activity as MainActivity).groups.firstOrNull { it.isSharingPending } != null
                    it.isEnabled = enabled
                }

                arguments!!.getString("from")?.let {
                    if (!TextUtils.isEmpty(it) && it == "text") {
                        view?.findViewById<ImageButton>(R.id.chatButton)?.takeIf { b -> b.isEnabled }?.performClick()
                    }
                }
            }

            // A reconnection is announced as an "action.reconnection" broadcast so that other
            // receivers can react to it.
            override fun onReconnected() {
                val reconnectionIntent = Intent("action.reconnection")
                context!!.sendBroadcast(reconnectionIntent)
            }
        })

        // The trip-accuracy dialog is shown once. The activity flag is cleared right after, so a
        // later onCreate does not show it again.
        if ((activity as MainActivity).isSpecialDevice) {
            TripAccuracyDialogFragment.newInstance().show(fragmentManager, "tripAccuracyDialogFragment")
            (activity as MainActivity).isSpecialDevice = false
        }
    }

    private fun registerChatListener(callback: ConnectionCallbacks.ConnectionCallback) {
        ChatManager.getInstance(context).connect(callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    )
            : View? {

        // The !! throws if the inflater returns null, so everything below can work on a non-null
        // view.
        val view = inflater?.inflate(R.layout.fragment_main, container, false)!!

        (view.findViewById<ImageButton>(R.id.chatButton))?.let {
            // This first state depends on the connection only. onReady and selectGroups later also
            // require a flagged group before enabling the button.
            val enabled = ChatManager.getInstance(context).isConnected
            it.isEnabled = enabled
        }

        // myUser must be set here before the menu receives it and before onClearAll reads its
        // mobile number.
        myUser = Gson().fromJson(
            getPreference(context!!, "user") as String?,
            User::class.java
        )
        val customBottomSlidingMenu =
            view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
        customBottomSlidingMenu.setMyUser(myUser)

        // The client must exist before the map is ready, because onMapReady calls
        // moveToMyLocation.
        locationClient = LocationServices.getFusedLocationProviderClient(activity)

        // The map view's lifecycle is forwarded by hand (onCreate here, then onResume, onPause and
        // onStop below). getMapAsync delivers the map to onMapReady.
        view.findViewById<CustomMapView>(R.id.map)?.onCreate(savedInstanceState)
        view.findViewById<CustomMapView>(R.id.map)?.getMapAsync(this)

        setupGroupsList(view)

        // SlidingMenuListener gets this fragment and its view, and uses the companion accessors to
        // reach markers, the camera and the group reload.
        view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
            ?.setCustomBottomSlidingMenuActions(SlidingMenuListener(this, view))

        val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)

        // Every button shares one listener. onClick tells them apart by comparing the clicked view
        // with each view looked up by id.
        view.findViewById<ImageView>(R.id.menuIcon).setOnClickListener(this)
        view.findViewById<Button>(R.id.createGrp).setOnClickListener(this)
        view.findViewById<Button>(R.id.joinGrp).setOnClickListener(this)
        view.findViewById<TextView>(R.id.chooseDate).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.chatButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.statusButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.myLocationButton).setOnClickListener(this)
        view.findViewById<TextView>(R.id.now).setOnClickListener(this)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Only the map reference is restored here. The camera and marker listeners were attached
        // to the map in onMapReady.
        view?.findViewById<CustomMapView>(R.id.map)?.onResume()
        view?.findViewById<CustomMapView>(R.id.map)?.getMapAsync { googleMap = it }
        // The receiver is registered on every resume, as onPause unregisters it.
        context!!.registerReceiver(chatReceiver, IntentFilter("action.chatmessage"))
        // Lets the menu refresh group users while the fragment is resumed. onPause turns this off
        // again.
        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
            ?.shouldUpdateGroupUsers = true

        // Groups already held by the activity are reused without clearing markers unless the
        // activity reports isOpen. Otherwise the map is cleared and the list is fetched again.
        if ((activity as MainActivity).groups.size != 0 && (activity as MainActivity).isOpen == false) {
            // Passing false keeps the markers already drawn and is also handed to selectGroup on
            // the menu.
            selectGroups((activity as MainActivity).groups, false)
        } else {
            clearMarkers()
            loadUserGroups()
        }
    }

    override fun onPause() {
        super.onPause()

        // Pausing the map view here mirrors the onResume call, keeping the map in step with the
        // fragment lifecycle.
        view?.findViewById<CustomMapView>(R.id.map)?.onPause()
        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
            ?.shouldUpdateGroupUsers = false

        // Map calls made while paused go through googleMap?, so they do nothing until onResume
        // gets the map again.
        googleMap = null
        // The map fragment is removed only when one has been stored in mapFragment.
        if (mapFragment != null) {
            activity!!.fragmentManager
                .beginTransaction()
                .remove(mapFragment)
                .commit()
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception is swallowed, so a pause without a matching registration does
        // not crash.
        try {
            context!!.unregisterReceiver(chatReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onStop() {
        super.onStop()

        view?.findViewById<CustomMapView>(R.id.map)?.onStop()
        // Stopping the fragment also puts the sliding menu back into its reset state.
        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)?.resetMenu()
    }

    private fun setupGroupsList(view: View) {
        // A vertical list whose items are separated by a 4 dp bottom space.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.layoutManager = layoutManager

        val decoration = SpaceItemDecoration(dpToPx(4))
        view.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.addItemDecoration(decoration)

        // The navigation callbacks each open a screen on MainActivity and then close the drawer.
        // Sign-out and group selection do more work, described below.
        val groupsListener = object : GroupsAdapterListener {
            override fun onMyGroupsSelected() {
                (activity as MainActivity).showMyGroupsFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }

            override fun onSettingsSelected() {
                (activity as MainActivity).showSettingsFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }

            override fun onSignOut() {
                // The stored device JSON is parsed with Gson, and its id is the device id sent
                // with the logout request.
                val userDevice = Gson().fromJson(
                    getPreference(context!!, "user_device") as String?,
                    UserDevice::class.java
                )

                // Logging out requires the stored mobile number and user-device id; the !! throws
                // if either is missing.
                val mobileNumber = myUser.mobileNumber!!
                val imei = getAndroidId(context!!)!!
                val deviceId = userDevice.id!!

                logout(mobileNumber, imei, deviceId)
            }

            // The group passed in and the activity's entry are matched by id, because they may be
            // different objects. Flags and todayDate are changed on the activity's entry.
            override fun onGroupSelected(group: Group) {
                val groups = (activity as MainActivity).groups

                val selectedGroup = groups.firstOrNull {
                    it.id == group.id
                }

                // The map and menu are reset only when the tapped group is not already the
                // selected one. Tapping the selected group again only refreshes todayDate, the
                // preference and the list.
                if (group.isSharingPending == false) {
                    setHeaderVisible(View.VISIBLE)
                    clearMarkers()

                    view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                        ?.selectGroup(group)
                    view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                        ?.updateGroupUsers(mutableListOf())
                    view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                        ?.resetMenu()

                    // The selection flag moves from the previously flagged group to the tapped
                    // one. If the id is found, exactly one group in the activity list is flagged
                    // afterwards.
                    groups.firstOrNull { it.isSharingPending }?.isSharingPending = false
                    selectedGroup?.isSharingPending = true

                    setTimeSectionsVisible(group.showFeed == true || group.showFeedLocation == true)
                    // This resets the passed object. The next assignment then sets the activity's
                    // entry, and that value wins when both are the same object.
                    group.todayDate = false

                    view.findViewById<DrawerLayout>(R.id.drawerLayout)
                        ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
                }

                // todayDate is true only for a group with showFeedLocation true that is not
                // paused. A group with showFeedLocation false, or a paused one, gets false.
                selectedGroup?.todayDate = group.showFeedLocation == true && !group.isPaused

                putPreference(context!!, "selected_group", group.id)

                // The whole activity list is handed back to the adapter so that the changed flags
                // show in the drawer.
                groupsAdapter?.setItems(groups as MutableList<Group?>)
            }

            override fun onPlacesSelected(group: Group) {
                (activity as MainActivity).showPlacesFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }

            override fun onBatterySelected(group: Group) {
                (activity as MainActivity).showBatteryFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }

            override fun onFeedsSelected(group: Group) {
                (activity as MainActivity).showFeedsFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }

            override fun onPreferencesSelected(group: Group) {
                (activity as MainActivity).showPreferencesFragment()
                view.findViewById<DrawerLayout>(R.id.drawerLayout)
                    ?.closeDrawer(view.findViewById<NavigationView>(R.id.navView))
            }
        }

        groupsAdapter = GroupsAdapter(context!!, groupsListener)
        view.findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter = groupsAdapter
    }

    /**
     * handleResponse returns a pair: the first value says to stop, the second says a no-internet
     * retry dialog should be offered. A retry calls this method again, which opens a new progress
     * dialog, while the current one is dismissed at the end of the callback.
     */
    private fun logout(mobileNumber: String, imei: String, deviceId: String) {
        val progressDialog = showProgressDialog(
            context!!, getString(R.string.please_wait)
        )

        ApiClient.logout(
            mobileNumber,
            imei,
            deviceId,
            object : JsonCallback {
                override fun onSuccess(`object`: Any?) {
                    val response = `object` as ApiResponse<*>

                    val result = handleResponse(context, response)
                    val shouldReturn = result.first

                    if (shouldReturn) {
                        if (result.second) {
                            DialogHelper.showNoInternetDialog(context) {
                                logout(mobileNumber, imei, deviceId)
                            }
                        }
                    } else {
                        // This one-argument call resolves to the imported utilities logout, which
                        // takes a Context, not to this three-argument method.
                        logout(context!!)
                    }
                    progressDialog.dismiss()
                }

                override fun onFailure(`object`: Any?) {
                    DialogHelper.showNoInternetDialog(context) {
                        logout(mobileNumber, imei, deviceId)
                    }
                    progressDialog.dismiss()
                }

            })
    }

    override fun onClick(v: View?) {
        if (v == view?.findViewById<ImageView>(R.id.menuIcon)) {
            view?.findViewById<DrawerLayout>(R.id.drawerLayout)
                ?.openDrawer(view?.findViewById<NavigationView>(R.id.navView)!!)

        } else if (v == view?.findViewById<Button>(R.id.createGrp)) {
            (activity as MainActivity).showCreateGroupFragment()

            view?.findViewById<DrawerLayout>(R.id.drawerLayout)
                ?.closeDrawer(view?.findViewById<NavigationView>(R.id.navView)!!)
        } else if (v == view?.findViewById<Button>(R.id.joinGrp)) {
            (activity as MainActivity).showJoinGroupFragment(true)

            view?.findViewById<DrawerLayout>(R.id.drawerLayout)
                ?.closeDrawer(view?.findViewById<NavigationView>(R.id.navView)!!)
        } else if (v == view?.findViewById<TextView>(R.id.chooseDate)) {
            // The picker starts on the date shown by the time sections when the date label has
            // text, and on today otherwise.
            val cal = Calendar.getInstance()
            if (!TextUtils.isEmpty(view?.findViewById<TextView>(R.id.chooseDate)?.text)) {
                cal.time = SimpleDateFormat("yyyy-MM-dd")
                    .parse(view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate())
            }
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            // monthOfYear is zero-based, so it is incremented before formatting. Month index 0 and
            // day 5 give "-01-05" after the year.
            val datePicker = DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                    val date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
                    val parsedDate = SimpleDateFormat("yyyy-MM-dd").parse(date)

                    // Only dates up to today can be chosen
                    if (Calendar.getInstance().time.compareTo(parsedDate) >= 0) {
                        this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)
                            ?.setDate(date)
                        this.view?.findViewById<TextView>(R.id.chooseDate)?.let {
                            it.text = formatDateString(
                                context!!,
                                this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate()!!,
                                "yyyy-MM-dd",
                                "dd MMM, yyyy"
                            )
                        }
                        // The slot times are rebuilt for the new date and any earlier slot
                        // selection is cleared, so the menu is not left showing a slot from the
                        // previous day.
                        this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)
                            ?.let {
                                it.updateTimes(
                                    this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate()!!,
                                    "yyyy-MM-dd"
                                )
                            }

                        this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)
                            ?.resetSelection()
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.the_date_you_chose_is_not_valid),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                },
                year,
                month,
                day
            )

            datePicker.datePicker.layoutMode = android.R.attr.spinnerMode
            datePicker.show()
        } else if (v == view?.findViewById<ImageButton>(R.id.chatButton)) {
            (activity as MainActivity).showChatConversationFragment()
            // Dropping "from" stops onReady and selectGroups from opening the conversation again
            // on their own.
            arguments!!.remove("from")

            view?.findViewById<DrawerLayout>(R.id.drawerLayout)
                ?.closeDrawer(view?.findViewById<NavigationView>(R.id.navView)!!)

            (activity as MainActivity).groups.firstOrNull { it.isSharingPending }
                ?.isChatRead = true
        } else if (v == view?.findViewById<ImageButton>(R.id.statusButton)) {
            // Tapping the button hides a visible status view or opens it for the flagged group.
            // first throws NoSuchElementException when no group is flagged.
            if (view?.findViewById<CustomStatusView>(R.id.statusView)?.visibility == View.VISIBLE) {
                view?.findViewById<CustomStatusView>(R.id.statusView)?.hide()
            } else {
                (activity as MainActivity).groups.first { it.isSharingPending }
                    .let {
                        view?.findViewById<CustomStatusView>(R.id.statusView)
                            ?.bindGroup(
                                it,
                                object : StatusChangeListener {
                                    // The new status and its image are written into the selected group,
                                    // and the menu is refreshed to show them.
                                    override fun onPairSelected(name: String?, status: String?) {
                                        it.status = name
                                        it.statusImage = status
                                        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                                            ?.loadGroupUsers()
                                    }

                                })
                        view?.findViewById<CustomStatusView>(R.id.statusView)?.show()

                        view?.findViewById<DrawerLayout>(R.id.drawerLayout)
                            ?.closeDrawer(view?.findViewById<NavigationView>(R.id.navView)!!)
                    }
            }
        } else if (v == view?.findViewById<ImageButton>(R.id.myLocationButton)) {
            // Setting the flag first makes the next fix animate, which moveToMyLocation then turns
            // off again.
            followMyLocation = true
            moveToMyLocation(googleMap, true)
        } else if (v == view?.findViewById<TextView>(R.id.now)) {
            // Jumps to the current moment: today's date, its label and slot times are set, and the
            // time strip is scrolled to its end.
            view?.findViewById<CustomTimeSections>(R.id.customTimeSections)
                ?.setDate(System.currentTimeMillis())
            val date =
                view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate()!!
            this.view?.findViewById<TextView>(R.id.chooseDate)?.let {
                it.text =
                    formatDateString(context!!, date, "yyyy-MM-dd", "dd MMM, yyyy")
            }
            this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.updateTimes(
                date,
                "yyyy-MM-dd"
            )
            this.view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.scrollToEnd()
        }
    }

    /**
     * Listeners are attached before the markers are redrawn. The call without triggerImmediately
     * only turns off the built-in my-location layer and button and does not move the camera.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map

        googleMap?.setOnCameraIdleListener(this)
        googleMap?.setOnCameraMoveStartedListener(this)
        moveToMyLocation(map)
        updateMarkerSelection()

        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener {
            collapseMenu()
        }
    }

    /**
     * Only a camera stop that follows a user drag brings the controls back. Camera moves made by
     * code leave menuHidden false, so this does nothing for them.
     */
    override fun onCameraIdle() {
        if (menuHidden) {
            menuHidden = false
            animateTopBars(View.VISIBLE)
            animateStatusButtons(View.VISIBLE)

            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                ?.animateSlidingLayer(View.VISIBLE)
        }
    }

    override fun onCameraMoveStarted(reason: Int) {
        // Hide the controls while the user drags the map
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            animateTopBars(View.GONE)
            animateStatusButtons(View.GONE)
            if (view?.findViewById<CustomStatusView>(R.id.statusView)?.visibility == View.VISIBLE) {
                toggleStatusView(View.GONE)
            }

            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                ?.animateSlidingLayer(View.GONE)
            menuHidden = true
        }
    }

    /**
     * Returning true consumes the click, so the map neither centres on the marker nor opens its
     * info window. Selection goes through the menu instead.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        showUserInMenu(marker?.tag as User)
        return true
    }

    /**
     * A marker is drawn for the user of each tracked marker. When the menu's selected user id
     * matches one of them, the camera focuses on that user, and otherwise it frames boundsBuilder.
     * If several match, the last one wins.
     */
    private fun updateMarkerSelection() {
        var selectedUser: User? = null
        for (marker in markers) {
            val user = marker.tag as User
            if (user.id == view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                    ?.getSelectedUserId()
            ) {
                selectedUser = user
            }
            addUserMarker(googleMap, user)
        }

        if (selectedUser != null) {
            focusOnUser(selectedUser)
        } else {
            moveCameraToBounds()
        }
    }

    /**
     * Without the coarse location permission nothing happens. With it, the built-in location layer
     * and button are switched off, and the camera moves only when triggerImmediately is true.
     */
    private fun moveToMyLocation(googleMap: GoogleMap?, triggerImmediately: Boolean = false) {
        if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false
            googleMap?.isMyLocationEnabled = false

            if (triggerImmediately) {
                // Uses the last known location rather than a new fix. A failed task or a null
                // location leaves the camera where it is. The zoom level is 15 in both branches.
                val locationRequest = locationClient?.lastLocation
                locationRequest?.addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        val location = task.result
                        if (location != null) {
                            val latLng = LatLng(location.latitude, location.longitude)
                            if (followMyLocation) {
                                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                                followMyLocation = false
                            } else {
                                googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The time sections and header are hidden before the request, so they stay hidden if it fails.
     * The list is requested with the argument "0".
     */
    private fun loadUserGroups() {
        setTimeSectionsVisible(false)
        setHeaderVisible(View.GONE)
        ApiClient.listUserGroups(
            "0",
            object : JsonCallback {
                override fun onSuccess(`object`: Any?) {
                    val response = `object` as ApiResponse<*>

                    val result = handleResponse(context, response)
                    val shouldReturn = result.first

                    if (shouldReturn) {
                        if (result.second) {
                            DialogHelper.showNoInternetDialog(context) {
                                loadUserGroups()
                            }
                        }

                        // On an error response the activity's groups and the map stay as they
                        // were.
                        return
                    }

                    (activity as MainActivity).groups =
                        (response.data as GroupPage?)?.groups as MutableList<Group>

                    // isOpen = false lets the next onResume reuse this list instead of fetching it
                    // again.
                    selectGroups((activity as MainActivity).groups)
                    (activity as MainActivity).isOpen = false
                }

                override fun onFailure(`object`: Any?) {
                    DialogHelper.showNoInternetDialog(context) {
                        loadUserGroups()
                    }
                }

            })

    }

    /**
     * With show false the date label and time sections are only hidden, and the installed listener
     * stays on the time sections.
     */
    private fun setTimeSectionsVisible(show: Boolean = true) {
        if (show) {
            view?.findViewById<TextView>(R.id.chooseDate)?.let {
                it.text = formatDateString(
                    context!!,
                    view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate()!!,
                    "yyyy-MM-dd",
                    "dd MMM, yyyy"
                )
            }
            view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.setActionListener(object :
                CustomTimeSections.CustomTimeSectionsAction {
                // A non-empty time means a past slot is shown, so automatic member updates are
                // switched off. An empty time means live mode: automatic updates come back, the
                // menu reloads and the Now button hides.
                override fun onTimeSelected(time: String) {
                    if (time.isNotEmpty()) {
                        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                            ?.shouldUpdateAutomaticallyGroupUsers = false
                        var users: List<User>? = null
                        val dateTimeString = String.format(
                            "%s-%s",
                            view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate(),
                            time
                        )

                        users = slotUsers[dateTimeString]

                        // Users of this time slot are not cached yet
                        if (users == null) {
                            val group =
                                (activity as MainActivity).groups.first { it.isSharingPending }
                            group.id?.let {
                                // The slot date and time are parsed together and sent as epoch
                                // milliseconds in text. loadGroupUsers turns them back into a
                                // yyyy-MM-dd date for the cache key.
                                loadGroupUsers(
                                    it,
                                    parseDateTime(
                                        view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getDate()!!,
                                        time,
                                        "yyyy-MM-dd HH:mm"
                                    )
                                        .time.toString(),
                                    time
                                ) {
                                    users = slotUsers[it]

                                    // A response for a slot the user has since left is still
                                    // cached, but it only updates the menu while that same slot is
                                    // still selected.
                                    if (users != null && view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.getSelectedTime().equals(
                                            time
                                        )
                                    ) {
                                        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                                            ?.updateGroupUsers(users!!)
                                    }
                                }
                            }
                        } else {
                            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                                ?.updateGroupUsers(users!!)
                        }

                        this@MainFragment.view?.findViewById<TextView>(R.id.now)?.visibility =
                            View.VISIBLE
                    } else {
                        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                            ?.shouldUpdateAutomaticallyGroupUsers = true
                        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                            ?.loadGroupUsers()

                        this@MainFragment.view?.findViewById<TextView>(R.id.now)?.visibility =
                            View.GONE
                    }
                }
            })

            view?.findViewById<TextView>(R.id.chooseDate)?.visibility = View.VISIBLE
            view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.visibility =
                View.VISIBLE
        } else {
            view?.findViewById<TextView>(R.id.chooseDate)?.visibility = View.GONE
            view?.findViewById<CustomTimeSections>(R.id.customTimeSections)?.visibility = View.GONE
        }
    }

    /**
     * check decides whether the markers are cleared first, and it is also passed on to selectGroup
     * on the menu.
     */
    private fun selectGroups(filtered: List<Group>, check: Boolean = true) {
        setHeaderVisible(View.GONE)
        if (check) {
            clearMarkers()
        }

        view?.findViewById<ImageButton>(R.id.chatButton)?.visibility = View.GONE
        view?.findViewById<ImageButton>(R.id.statusButton)?.visibility = View.GONE
        if (filtered.isNotEmpty()) {
            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)?.visibility =
                View.VISIBLE

            var selectedIndex = -1
            val preference = getPreference(context!!, "selected_group") as String?
            if (TextUtils.isEmpty(preference)) {
                // With no stored preference, the group already flagged is chosen. Otherwise the
                // group whose id equals the stored one is chosen.
                selectedIndex = filtered.indexOfFirst {
                    it.isSharingPending
                }
            } else {
                selectedIndex = filtered.indexOfFirst {
                    it.id == preference
                }
            }

            // If no group matches, the first group of the activity list is used, even when
            // filtered is a different list. For example, a stored id of a group that has been left
            // gives -1 and falls back to that first group.
            val group = if (selectedIndex == -1) {
                (activity as MainActivity).groups[0]
            } else {
                filtered[selectedIndex]
            }

            // The chosen group is flagged here. Flags on other groups are left as they are.
            group.isSharingPending = true

            // Groups with either feed flag get the date picker and time slots. Other groups hide
            // them and have todayDate reset.
            if (group.showFeed == true || group.showFeedLocation == true) {
                setTimeSectionsVisible()
            } else {

                setTimeSectionsVisible(false)
                group.todayDate = false
            }

            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                ?.selectGroup(group, check)
            setHeaderVisible(View.VISIBLE)

            view?.findViewById<ImageButton>(R.id.chatButton)?.visibility = View.VISIBLE
            // The chat badge shows unless isChatRead is true.
            view?.findViewById<ImageView>(R.id.chatNotification)?.visibility =
                if (group.isChatRead) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            view?.findViewById<ImageButton>(R.id.statusButton)?.visibility = View.VISIBLE

            (view?.findViewById<ImageButton>(R.id.chatButton))?.let {
                val enabled = ChatManager.getInstance(context)
                    .isConnected && (activity as MainActivity).groups.firstOrNull { it.isSharingPending } != null
                it.isEnabled = enabled
                // When the fragment was opened from a text notification and the chat is available,
                // the chat opens straight away.
                if (enabled && arguments!!.getString("from") == "text") it.performClick()
            }
        } else {
            view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)?.visibility =
                View.GONE
        }
        // The adapter receives filtered whether or not it is empty, so an empty list also empties
        // the drawer.
        groupsAdapter?.setItems(filtered as MutableList<Group?>)
    }

    /**
     * Only records the state in topBarVisible. No view is shown or hidden here.
     */
    private fun setHeaderVisible(visibility: Int) {
        topBarVisible = visibility == View.VISIBLE
    }

    /**
     * With a null map the drawn objects stay on screen, but the marker list and the bounds are
     * still reset.
     */
    private fun clearMarkers() {
        googleMap?.clear()
        markers = mutableListOf()
        boundsBuilder = LatLngBounds.Builder()
    }

    /**
     * Throws if the user, its latitude or its longitude is null. With a null map nothing is drawn
     * and null is returned. The User is stored as the marker's tag for the casts elsewhere.
     */
    private fun addUserMarker(
        googleMap: GoogleMap?,
        user: User?
    ): Marker? {
        val latitude: Double = user?.latitude?.toDouble()!!
        val longitude: Double = user!!.longitude?.toDouble()!!
        val latLng = LatLng(latitude, longitude)

        //google map icon
        val customMarkerView = CustomMarkerView(context!!)
        customMarkerView.setImage(user.profilePic)
        val markerOptions = MarkerOptions()
            .position(latLng)
            .title(user.fullname)
            .icon(BitmapDescriptorFactory.fromBitmap(customMarkerView.renderToBitmap(user.profilePic)))
        val marker = googleMap?.addMarker(markerOptions)
        marker?.tag = user
        return marker
    }

    /**
     * The camera zooms to 18 on the user, and a 100-metre circle replaces the earlier one. The
     * user's info window opens 50 ms later on a Handler bound to the calling thread's looper.
     */
    private fun focusOnUser(selectedUser: User) {
        val infoWindowAdapter = CustomInfoWindowAdapter(context!!)
        googleMap?.setInfoWindowAdapter(infoWindowAdapter)

        val latitude: Double = selectedUser.latitude!!.toDouble()
        val longitude: Double = selectedUser.longitude!!.toDouble()
        val latLng = LatLng(latitude, longitude)
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))

        // The circle is removed only when one exists, so the first focus adds a circle without
        // removing anything.
        if (accuracyCircle != null) {
            accuracyCircle?.remove()
        }
        val circleOptions = CircleOptions()
            .strokeWidth(2f)
            .strokeColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            .fillColor(ContextCompat.getColor(context!!, R.color.blackAlfa))
        accuracyCircle = googleMap?.addCircle(
            circleOptions
                .center(latLng)
                .radius(100.0)
        )

        // The marker is found by user id. If no marker matches, no info window opens, but the
        // camera move and the circle still happen.
        var selectedMarker: Marker? = null
        for (marker in markers) {
            val user = marker.tag as User
            if (user.id == selectedUser.id) {
                selectedMarker = marker
                marker.hideInfoWindow()
                break
            }
        }

        Handler().postDelayed(Runnable {
            selectedMarker?.showInfoWindow()
        }, 50)
    }

    private fun showUserInMenu(selectedUser: User) {
        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
            ?.selectUser(selectedUser)
    }

    private fun collapseMenu() {
        view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
            ?.closeSlidingLayer()
    }

    /**
     * The bounds are padded by 150 dp. LatLngBounds.Builder.build throws when no point has been
     * included, and the catch swallows that, so the camera stays where it is.
     */
    private fun moveCameraToBounds() {
        try {
            val bounds = boundsBuilder?.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(150))
            googleMap?.animateCamera(cu)
        } catch (e: Exception) {

        }
    }

    /**
     * Returns true when the back press was consumed here. While feeds load, the menu is collapsed.
     * An expanded menu is collapsed. A visible status view is hidden.
     */
    fun onBackPressed(): Boolean {
        return if (view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                ?.isFeedsLoading() == true
        ) {
            collapseMenu()
            true
        } else if (view?.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)
                ?.isMenuExpanded() == true
        ) {
            collapseMenu()
            true
        } else if (view?.findViewById<CustomStatusView>(R.id.statusView)?.visibility == View.VISIBLE) {
            toggleStatusView(View.GONE)
            true
        } else {
            false
        }
    }

    /**
     * Moves the top bars vertically over 250 ms, by the layout's bottom edge. With bottom at 120
     * px, showing animates from -120 to 0 and hiding from 0 to -120.
     */
    private fun animateTopBars(visibility: Int) {
        val topBarAnimator = AnimatorHelper.animate(
            view?.findViewById<RelativeLayout>(R.id.topBarsLayout)!!,
            "translationY",
            250,
            if (visibility == View.VISIBLE) {
                -view?.findViewById<RelativeLayout>(R.id.topBarsLayout)!!.bottom.toFloat()
            } else {
                0f
            },
            if (visibility == View.VISIBLE) {
                0f
            } else {
                -view?.findViewById<RelativeLayout>(R.id.topBarsLayout)!!.bottom.toFloat()
            }
        )

        topBarAnimator.start()
    }

    /**
     * The status, chat and my-location buttons scale on both axes over 150 ms, from 0 to 1 when
     * showing and from 1 to 0 when hiding. The three button ids must exist in the view, or the !!
     * calls throw.
     */
    private fun animateStatusButtons(visibility: Int) {
        val scale = if (visibility == View.VISIBLE) {
            1f
        } else {
            0f
        }
        val reversedScale = if (visibility == View.VISIBLE) {
            0f
        } else {
            1f
        }

        val ids = mutableListOf<Int>()
        ids.add(R.id.statusButton)
        ids.add(R.id.chatButton)
        ids.add(R.id.myLocationButton)

        val buttonAnimatorX1 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[0])!!,
            "scaleX", 150, reversedScale, scale
        )
        val buttonAnimatorX2 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[1])!!,
            "scaleX", 150, reversedScale, scale
        )
        val buttonAnimatorX3 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[2])!!,
            "scaleX", 150, reversedScale, scale
        )

        val buttonAnimatorY1 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[0])!!,
            "scaleY", 150, reversedScale, scale
        )
        val buttonAnimatorY2 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[1])!!,
            "scaleY", 150, reversedScale, scale
        )
        val buttonAnimatorY3 = AnimatorHelper.animate(
            view?.findViewById<ImageButton>(ids[2])!!,
            "scaleY", 150, reversedScale, scale
        )

        buttonAnimatorX1.start()
        buttonAnimatorX2.start()
        buttonAnimatorX3.start()

        buttonAnimatorY1.start()
        buttonAnimatorY2.start()
        buttonAnimatorY3.start()
    }

    /**
     * Only View.GONE hides the status view. Any other value shows it.
     */
    private fun toggleStatusView(visibility: Int) {
        if (visibility == View.GONE) {
            view?.findViewById<CustomStatusView>(R.id.statusView)!!.hide()
        } else {
            view?.findViewById<CustomStatusView>(R.id.statusView)!!.show()
        }
    }

    /**
     * The markers are cleared and the loading overlay shown before the request. The overlay is
     * hidden in every callback path, including when a retry dialog is offered.
     */
    private fun loadGroupUsers(
        groupId: String,
        time: String,
        slotTime: String,
        onSlotLoaded: (key: String) -> Unit
    ) {
        view?.findViewById<RelativeLayout>(R.id.loadingLayout)?.visibility = View.VISIBLE
        clearMarkers()

        ApiClient.getGroupUsersReport(
            groupId,
            time, null,
            object : JsonCallback {
                override fun onSuccess(`object`: Any?) {
                    val response = `object` as ApiResponse<*>

                    val result = handleResponse(context, response)
                    val shouldReturn = result.first

                    if (shouldReturn) {
                        if (result.second) {
                            DialogHelper.showNoInternetDialog(context, true) {
                                loadGroupUsers(groupId, time, slotTime, onSlotLoaded)
                            }
                        }
                    } else {
                        // time holds epoch milliseconds in text and is formatted back to the
                        // yyyy-MM-dd day of the requested slot. The !! on reports, on each report
                        // time and on its users throws if the server leaves one out.
                        val date = SimpleDateFormat("yyyy-MM-dd").format(java.util.Date(time.toLong()))
                        // Cache the users of every returned time slot
                        (response.data as ReportList?)?.reports!!.forEach {
                            // Every report in the response is cached, not only the requested slot,
                            // so neighbouring slots need no further request. The date is the one
                            // of the requested slot, even if another day was picked meanwhile.
                            val key = String.format("%s-%s", date, it.getTime()!!)
                            slotUsers[key] = it.users!!
                        }

                        // Hands back the key of the slot that was asked for (slotTime). The caller then
                        // reads that slot from slotUsers, which may still be absent if the server
                        // returned no report for it.
                        onSlotLoaded(String.format("%s-%s", date, slotTime))
                    }
                    view?.findViewById<RelativeLayout>(R.id.loadingLayout)?.visibility = View.GONE
                }

                override fun onFailure(`object`: Any?) {
                    DialogHelper.showNoInternetDialog(context, true) {
                        loadGroupUsers(groupId, time, slotTime, onSlotLoaded)
                    }
                    view?.findViewById<RelativeLayout>(R.id.loadingLayout)?.visibility = View.GONE
                }

            })
    }
}
