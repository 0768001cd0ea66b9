package adapters

import app.model.User

/**
 * Single callback that receives a User when a feed item is selected.
 */
interface OnFeedItemListener{
    fun onFeedItemSelected(user: User)

}
