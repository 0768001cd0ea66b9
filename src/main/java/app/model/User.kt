/*
 * Gson model of a group member with identity, contact, location, status and notification flags;
 * getters supply fallbacks and pass text through urlDecode.
 */
package app.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class User {

    @Expose
    @SerializedName("id")
    val id: String? = null

    @Expose
    @SerializedName("fullname")
    val fullname: String? = null
    get() {
            // A null name yields the literal User 23; any other value, including an empty one,
            // goes through urlDecode.
            return if (field == null) "User 23" else urlDecode(
                field)
        }

    @Expose
    @SerializedName("is_admin")
    var isAdmin: Boolean = false

    @Expose
    @SerializedName("is_owner")
    var isOwner: Boolean = false

    @Expose
    @SerializedName("mobile_number")
    val mobileNumber: String? = null

    /**
     * An explicit JSON null overrides the no_image initializer, so the getter falls back again for
     * null or empty.
     */
    @Expose
    @SerializedName("profile_pic")
    val profilePic: String? = "no_image"
    get() = if (TextUtils.isEmpty(field)) "no_image" else field

    @Expose
    @SerializedName("battery_percentage")
    val batteryPercentage: String? = null

    @Expose
    @SerializedName("longitude")
    val longitude: String? = null

    @Expose
    @SerializedName("latitude")
    val latitude: String? = null

    @Expose
    @SerializedName("email")
    val email: String? = null

    @Expose
    @SerializedName("status")
    val status: String? = null
    get() {
            // Null passes through unchanged, unlike fullname, which gets a placeholder.
            return if (field == null) null else urlDecode(
                field)
        }

    /**
     * isEmpty(null) is true, so null also reaches no_image and this getter never returns null.
     */
    @Expose
    @SerializedName("status_image")
    val statusImage: String? = null
    get() = if (TextUtils.isEmpty(field)) "no_image" else field!!

    /**
     * -1 remains when the reply omits the key, since Gson runs the no-argument constructor first.
     */
    @Expose
    @SerializedName("time")
    val time: Long = -1

    @Expose
    @SerializedName("user_last_update")
    val userLastUpdate: Long = -1

    @Expose
    @SerializedName("arrival_push_enabled")
    var isArrivalPushEnabled: Boolean = false

    @Expose
    @SerializedName("leave_push_enabled")
    var isLeavePushEnabled: Boolean = false

    @Expose
    @SerializedName("battery_push_enabled")
    var isBatteryPushEnabled: Boolean = false

    fun toJson(): String {
        return Gson().toJson(this)!!
    }
}
