package adapters

import app.model.User

/**
 * Single callback that receives a User when its battery alert switch is toggled.
 */
interface OnFeedItemListener{
    fun onBatteryAlertToggled(user: User)

}
