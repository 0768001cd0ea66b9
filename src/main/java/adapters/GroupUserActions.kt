package adapters

import app.model.Room

/**
 * The drawer menu's entries: a group row's callbacks receive its Room, the footer's take none.
 */
interface GroupUserActions {
  fun onSignOut()
  fun onBatterySelected(group: Room)
  fun onPlacesSelected(group: Room)
  fun onGroupSelected(group: Room)
  fun onFeedsSelected(group: Room)
  fun onPreferencesSelected(group: Room)
  fun onMyGroupsSelected()
  fun onSettingsSelected()
}
