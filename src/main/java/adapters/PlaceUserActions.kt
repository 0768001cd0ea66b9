package adapters

import app.model.User

/**
 * onDeletePlace carries no user; PlaceUserAdapter calls it from its footer button.
 */
interface PlaceUserActions {
  fun onDeletePlace()
  fun onArrivesChanged(user: User)
  fun onLeavesChanged(user: User)
}
