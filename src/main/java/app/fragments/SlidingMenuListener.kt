/*
 * Handles the bottom sliding menu's callbacks for MainFragment by routing them to the fragment's
 * map helpers or to MainActivity screens. Deleting a group or removing a member clears the
 * markers, resets the menu and reloads the user's groups. When a group's users load, markers and
 * bounds are built at once and the camera fits all users. One second later GroupUsersRunnable
 * rebuilds the markers and focuses on the menu's selected user. All marker state is read and
 * changed through MainFragment's accessors, so this class and the runnable share the same marker
 * list and bounds builder.
 */
package app.fragments

import android.os.Handler
import android.view.View
import com.google.android.gms.maps.model.LatLng
import dorvevan.CustomBottomSlidingMenu
import dorvevan.MapActionsListener
import kotlin.jvm.internal.Ref
import app.model.StationaryFeed
import app.model.TripFeed
import app.model.User
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity

internal class SlidingMenuListener(
    val fragment: MainFragment,
    val view: View
) : MapActionsListener {

    override fun onInviteMembers() {
        (fragment.activity as MainActivity).showInvitationCodeFragment()
    }

    override fun onGroupDeleted() {
        MainFragment.clearMarkersOf(fragment)
        view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)?.resetMenu()
        MainFragment.loadUserGroupsOf(fragment);
    }

    override fun onMemberRemoved() {
        MainFragment.clearMarkersOf(fragment)

        view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu)?.resetMenu()
        MainFragment.loadUserGroupsOf(fragment);
    }

    override fun onUserSelected(user: User) {
        MainFragment.focusOnUserOf(fragment, user)
    }

    /**
     * Returns the camera to the bounds of all users, then hides the info window of every marker.
     */
    override fun onSelectionCleared() {
        MainFragment.moveCameraToBoundsOf(fragment)
        // Also removes the accuracy circle, if one is shown.
        MainFragment.getAccuracyCircleOf(fragment)?.remove()

        for (marker in MainFragment.getMarkersOf(fragment)) marker.hideInfoWindow()
    }

    override fun onLocationSelected(feedStationary: StationaryFeed) {
        (fragment.activity as MainActivity).showFullMapStationaryFragment(feedStationary.toJson())
    }

    override fun onTripSelected(feedTrip: TripFeed) {
        (fragment.activity as MainActivity).showFullMapTripFragment(feedTrip.toJson())
    }

    override fun onUsersLoaded(groupUsers: List<User>) {
        // Nothing is drawn until the map exists.
        val googleMap = MainFragment.getGoogleMapOf(fragment) ?: return
        MainFragment.clearMarkersOf(fragment);

        // Only the user matching the menu's current selection is kept; the last match wins.
        var selectedUser: User? = null
        for (user in groupUsers) {
            if (user.id == view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu).getSelectedUserId()) {
                selectedUser = user;
            }
            MainFragment.getMarkersOf(fragment).add(
                MainFragment.addUserMarkerOf(
                    fragment,
                    googleMap,
                    user
                )!!
            )

            val userLatLong: LatLng =
                LatLng(user.latitude!!.toDouble(), user.longitude!!.toDouble())
            fragment.boundsBuilder?.include(userLatLong)
        }

        // Runs on the Handler of the thread that created it. The Ref is seeded with the user found
        // here, so the delayed run still focuses on that user if nobody matches the menu's
        // selection a second later.
        Handler().postDelayed(
            GroupUsersRunnable(
                Ref.ObjectRef<User?>().apply { element = selectedUser },
                googleMap,
                this,
                groupUsers
            ), 1000
        )

        // Runs before the delayed runnable, so the camera first fits all users and then moves to
        // the selected user.
        MainFragment.moveCameraToBoundsOf(fragment);
    }
}
