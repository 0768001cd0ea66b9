/*
 * Binds a user-details cell from two users and a room. If any of the three is null, it does
 * nothing and leaves the row's cell as it was.
 */
package app.feed

import android.support.v7.widget.RecyclerView
import android.view.View
import app.model.Room
import app.model.User
import dorvevan.SwipeActions
import dorvevan.UserDetailsCell
import belvidor.resources.Resources2

class UserDetailsHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

    fun bindUserDetails(firstUser: User?, secondUser: User?, room: Room?, onUserDetailsAction: SwipeActions) {
        if (firstUser != null && secondUser != null && room != null) {
            val userDetailsCell = itemView.findViewById<UserDetailsCell>(Resources2.Id.userDetailsCell)
            // The safe call also skips binding when the row has no view with that id.
            userDetailsCell?.bind(firstUser, secondUser, room, onUserDetailsAction)
        }
    }
}
