package dorvevan

import app.model.StationaryFeed
import app.model.TripFeed
import app.model.User

/**
 * Events the map views raise to their host.
 */
interface MapActionsListener {
    fun onRefresh()
    fun onUsersLoaded(users: List<User>)
    fun onUserSelected(user: User)
    fun onLocationSelected(locationFeed: StationaryFeed)
    fun onInviteSelected(tripFeed: TripFeed)
    fun onBackPressed()
    fun onDirectionsClicked()
    fun onDeleteClicked()
}
