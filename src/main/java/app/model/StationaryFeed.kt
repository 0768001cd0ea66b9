/*
 * Feed payload for a stop: start and end times, address, string coordinates and battery level.
 */
package app.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class StationaryFeed {
	
	@Expose
	@SerializedName("user_fullname")
	val userFullname: String? = null
	get() {
			// Throws if user_fullname was absent, because the raw field is forced non-null before
			// urlDecode; address below follows the same rule.
			return urlDecode(field!!)
		}
	
	@Expose
	@SerializedName("user_profile_picture")
	private val userProfilePicture: String? = null
	
	@Expose
	@SerializedName("end_time")
	val endTime: String? = null
	
	@Expose
	@SerializedName("start_time")
	val startTime: String? = null
	
	@Expose
	@SerializedName("address")
	val address: String? = null
	get() {
			return urlDecode(field!!)
		}
	
	@Expose
	@SerializedName("longitude")
	val longitude: String? = null
	
	@Expose
	@SerializedName("latitude")
	val latitude: String? = null
	
	@Expose
	@SerializedName("battery_percentage")
	val batteryPercentage: String? = null
	
	fun getUserProfilePictureOrDefault(): String {
		return if (TextUtils.isEmpty(userProfilePicture)) "no_image" else
			userProfilePicture!!
	}
	
	/**
	 * Gson reads backing fields directly, so output keeps the encoded name and address and an
	 * empty picture rather than the getters' values.
	 */
	fun toJson(): String {
		return Gson().toJson(this)!!
	}
	
}
