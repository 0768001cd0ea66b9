/*
 * Callback that hands the selected UserStatus to its implementer.
 */
package adapters

import app.model.UserStatus

interface ItemCallback {
  fun onItemSelected(userStatus: UserStatus)
}
