/*
 * Feed payload for a place event, giving user, place name, arrival type, time and battery level as
 * Gson-filled strings.
 */
package app.model

import android.text.TextUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class PlaceFeed {

    @Expose
    @SerializedName("user_fullname")
    val userFullname: String? = null
    get() {
            // Throws if the user_fullname key was absent, since the raw value is forced non-null
            // before urlDecode.
            return urlDecode(field!!)
        }

    @Expose
    @SerializedName("user_profile_picture")
    private val userProfilePicture: String? = null

    @Expose
    @SerializedName("time")
    val time: String? = null

    @Expose
    @SerializedName("place_name")
    val placeName: String? = null
    get() {
            // Same rule as the user name: a missing place_name makes this getter throw.
            return urlDecode(field!!)
        }

    @Expose
    @SerializedName("arrival_type")
    val arrivalType: String? = null

    @Expose
    @SerializedName("battery_percentage")
    val batteryPercentage: String? = null

    @Expose
    @SerializedName("place_image")
    private val placeImage: String? = null

    /**
     * An empty or null image gives the literal no_image marker instead.
     */
    fun getPlaceImageOrDefault(): String {
        return if (TextUtils.isEmpty(placeImage)) "no_image" else placeImage!!

    }

    fun getUserProfilePictureOrDefault(): String {
        return if (TextUtils.isEmpty(userProfilePicture)) "no_image" else
            userProfilePicture!!
    }

}
