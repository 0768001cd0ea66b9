/*
 * Chat credentials, an access token and an identifier, read from JSON by Gson and written back
 * with toJson.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Chat {

    @Expose
    @SerializedName("access_token")
    val accessToken: String? = null

    @Expose
    @SerializedName("identifier")
    val identifier: String? = null

    fun toJson(): String {
        return Gson().toJson(this)!!
    }
}
