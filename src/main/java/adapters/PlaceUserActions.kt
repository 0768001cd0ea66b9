package adapters

import app.model.User2

/**
 * onDeleteUser carries no user; PlaceUserAdapter calls it from its footer button.
 */
interface PlaceUserActions {
  fun onDeleteUser()
  fun onArrivesChanged(user: User2)
  fun onLeavesChanged(user: User2)
}
