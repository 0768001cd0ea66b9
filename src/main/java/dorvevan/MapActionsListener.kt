/*
 * Callbacks a map screen sends to its host: invitations, loaded users, selected user, location or
 * trip feeds, cleared selection and group changes.
 */
package dorvevan

import app.model.StationaryFeed
import app.model.TripFeed
import app.model.User

interface MapActionsListener {
    fun onInviteMembers()
    fun onUsersLoaded(users: List<User>)
    fun onUserSelected(user: User)
    fun onLocationSelected(locationFeed: StationaryFeed)
    fun onTripSelected(tripFeed: TripFeed)
    fun onSelectionCleared()
    fun onGroupDeleted()
    fun onMemberRemoved()
}
