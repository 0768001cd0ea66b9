/*
 * Gson response wrapper holding a single group read from the key group.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GroupResponse {

    @SerializedName("group")
    @Expose
    val group: Room? = null

}
