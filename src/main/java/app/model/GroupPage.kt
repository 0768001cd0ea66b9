/*
 * Gson model for one page of groups, with the next_page token and a has_next flag that defaults to
 * false.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GroupPage {

    @SerializedName("groups")
    @Expose
    val groups: List<Room>? = null

    @SerializedName("next_page")
    @Expose
    val nextPage: String? = null

    @SerializedName("has_next")
    @Expose
    val hasNext: Boolean = false

}
