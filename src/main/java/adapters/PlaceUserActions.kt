package adapters

import app.model.User

/**
 * onDeleteUser carries no user; PlaceUserAdapter calls it from its footer button.
 */
interface PlaceUserActions {
  fun onDeleteUser()
  fun onArrivesChanged(user: User)
  fun onLeavesChanged(user: User)
}
