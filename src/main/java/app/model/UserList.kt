/*
 * Gson wrapper for a list of users under the key users.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserList {

    @SerializedName("users")
    @Expose
    val users: List<User>? = null

}
