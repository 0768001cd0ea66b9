/*
 * Gson response wrapper holding a single user read from the key user.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserResponse {

    @SerializedName("user")
    @Expose
    val user: User? = null

}
