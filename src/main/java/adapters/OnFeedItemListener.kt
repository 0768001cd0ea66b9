package adapters

import app.model.User2

/**
 * Single callback that receives a User2 when a feed item is selected.
 */
interface OnFeedItemListener{
    fun onFeedItemSelected(user: User2)

}
