/*
 * Device session data: a session token and device id, written back as JSON with toJson.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserDevice {

    @Expose
    @SerializedName("session_token")
    val sessionToken: String? = null

    @Expose
    @SerializedName("id")
    val id: String? = null

    fun toJson(): String {
        return Gson().toJson(this)!!
    }
}
