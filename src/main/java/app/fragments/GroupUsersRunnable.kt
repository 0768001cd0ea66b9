/*
 * Rebuilds the group's map markers when run. It clears the fragment's existing markers, adds one
 * marker per user to the shared marker list, and extends the fragment's bounds builder with each
 * user's position. It then focuses the camera on the user whose id matches the sliding menu's
 * selected id. The match is written into a shared Ref holder, so whatever value the caller put
 * there is kept when no user matches.
 */
package app.fragments

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import dorvevan.CustomBottomSlidingMenu
import kotlin.jvm.internal.Ref
import app.model.User
import belvidor.find_phone_friends.map.R

internal class GroupUsersRunnable(
    private val selectedUser: Ref.ObjectRef<User?>,
    private val googleMap: GoogleMap,
    private val listener: SlidingMenuListener,
    private val groupUsers: List<User>
) : Runnable {
    override fun run() {
        MainFragment.clearMarkersOf(listener.fragment)
        for (user in groupUsers) {
            // The menu is looked up again on every pass; if several users carry the selected id,
            // the last one wins.
            if (user.id == listener.view.findViewById<CustomBottomSlidingMenu>(R.id.customBottomSlidingMenu).getSelectedUserId()) {
                selectedUser.element = user
            }
            MainFragment.getMarkersOf(listener.fragment).add(
                MainFragment.addUserMarkerOf(
                    listener.fragment,
                    googleMap,
                    user
                )!!
            )
            // Throws if a user has no latitude or longitude, which stops the loop partway through.
            val userLatLong: LatLng =
                LatLng(user.latitude!!.toDouble(), user.longitude!!.toDouble())
            listener.fragment.boundsBuilder?.include(userLatLong)
        }
        if (selectedUser.element != null) {
            MainFragment.focusOnUserOf(listener.fragment, selectedUser.element!!)
        }
    }
}
