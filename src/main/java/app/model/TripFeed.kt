/*
 * Feed payload for a trip: times, mode, top speed, steps and trip id as strings, plus a decoded
 * user name and defaulted images.
 */
package app.model

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class TripFeed {
	
	@Expose
	@SerializedName("start_time")
	val startTime: String? = null
	
	@Expose
	@SerializedName("end_time")
	val endTime: String? = null
	
	@Expose
	@SerializedName("mode")
	val mode: String? = null
	
	@Expose
	@SerializedName("user_fullname")
	val userFullname: String? = null
	get() {
			// Throws when user_fullname was missing, because the field is forced non-null first.
			return urlDecode(field!!)
		}
	
	@Expose
	@SerializedName("user_profile_picture")
	private val userProfilePicture: String? = null
	
	@Expose
	@SerializedName("battery_percentage")
	val batteryPercentage: String? = null
	
	@Expose
	@SerializedName("trip_image")
	private val tripImage: String? = null
	
	@Expose
	@SerializedName("top_speed")
	val topSpeed: String? = null
	
	@Expose
	@SerializedName("steps")
	val steps: String? = null
	
	@Expose
	@SerializedName("trip_id")
	val tripId: String? = null
	
	val tripImageOrDefault: String
		get() {
			// isEmpty treats null and empty alike, so both give no_image.
			return if (TextUtils.isEmpty(tripImage)) "no_image" else tripImage!!
		}
	
	
	val userProfilePictureOrDefault: String
		get() {
			return if (TextUtils.isEmpty(userProfilePicture)) "no_image" else
				userProfilePicture!!
		}
	
	/**
	 * Serializes the raw fields, so the name stays encoded and missing images stay null or empty.
	 */
	fun toJson(): String {
		return Gson().toJson(this)!!
	}
	
}
