package dorvevan

import app.model.StationaryFeed
import app.model.TripFeed
import app.model.User2

/**
 * Events the map views raise to their host.
 */
interface MapActionsListener {
    fun onInviteMembers()
    fun onUsersLoaded(users: List<User2>)
    fun onUserSelected(user: User2)
    fun onLocationSelected(locationFeed: StationaryFeed)
    fun onTripSelected(tripFeed: TripFeed)
    fun onSelectionCleared()
    fun onGroupDeleted()
    fun onMemberRemoved()
}
