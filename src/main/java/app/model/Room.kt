/*
 * Gson model of a group as the server describes it, with role, status, sharing and push settings,
 * plus unannotated mutable flags kept alongside.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class Room {

    @Expose
    @SerializedName("id")
    val id: String? = null

    @Expose
    @SerializedName("name")
    val name: String? = null
    get() {
            // Throws when name is absent, since the backing value is forced non-null before
            // urlDecode; roomName is a separate undecoded field.
            return urlDecode(field!!)
        }

    @Expose
    @SerializedName("users_count")
    val usersCount: String? = null

    @Expose
    @SerializedName("code")
    val code: String? = null

    @Expose
    @SerializedName("is_admin")
    val isAdmin: Boolean = false

    @Expose
    @SerializedName("is_owner")
    val isOwner: Boolean = false

    @Expose
    @SerializedName("room_name")
    val roomName: String? = null

    @Expose
    @SerializedName("status_image")
    var statusImage: String? = null

    @Expose
    @SerializedName("status")
    var status: String? = null

    /**
     * The default of true here and on the push and visibility fields holds whenever the key is
     * missing.
     */
    @Expose
    @SerializedName("location_sharing")
    val isLocationSharing: Boolean = true
    /**
     * Unannotated flag starting false, while isVisibilityPending below starts true.
     */
    var isSharingPending: Boolean = false

    @Expose
    @SerializedName("speed_push_enabled")
    val isSpeedPushEnabled: Boolean = true

    @Expose
    @SerializedName("accident_push_enabled")
    val isAccidentPushEnabled: Boolean = true

    @Expose
    @SerializedName("is_visible")
    val isVisible: Boolean = true
    var isVisibilityPending: Boolean = true

    @Expose
    @SerializedName("speed_limit")
    val speedLimit: String? = null

    /**
     * Mutable, unlike most server fields, and true unless the reply says otherwise.
     */
    @Expose
    @SerializedName("is_chat_read")
    var isChatRead: Boolean = true

    /**
     * Whether the group's feed and its feed locations are shown; the time sections on the map
     * appear when either is set.
     */
    @Expose
    @SerializedName("show_feed")
    val showFeed: Boolean? = null

    /**
     * Nullable, so a missing key stays null rather than false.
     */
    @Expose
    @SerializedName("show_feed_location")
    val showFeedLocation: Boolean? = null

    @Expose
    @SerializedName("is_paused")
    val isPaused: Boolean = false

    // Set on the map while today's positions of a live group are shown
    var todayDate: Boolean = false


}
