/*
 * Gson model pairing one place with the users who visited it.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PlaceVisit {

    @SerializedName("place")
    @Expose
    val place: Place? = null

    @SerializedName("users")
    @Expose
    val users: List<User>? = null

}
