package adapters

import app.model.Room

/**
 * Every toggle, select, update and delete callback receives the affected Room.
 */
interface GroupUserActions {
  fun onClearAll()
  fun onUserLeavesToggled(client: Room)
  fun onUserArrivesToggled(client: Room)
  fun onUserSelected(client: Room)
  fun onUserUpdated(client: Room)
  fun onUserDeleted(client: Room)
  fun onStart()
  fun onStop()
}
