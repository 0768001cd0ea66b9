/*
 * Feed payload for a status change, with user, time, status text, status image and battery level
 * read from JSON.
 */
package app.model

import android.text.TextUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class StatusFeed {
	
	@Expose
	@SerializedName("user_fullname")
	val userFullname: String? = null
	get() {
			// Requires user_fullname in the reply; a missing key makes the forced non-null value
			// throw.
			return urlDecode(field!!)
		}
	
	@Expose
	@SerializedName("user_profile_picture")
	private val userProfilePicture: String? = null
	
	@Expose
	@SerializedName("time")
	val time: String? = null
	
	/**
	 * Unlike User.status, this status is returned without URL-decoding.
	 */
	@Expose
	@SerializedName("status")
	val status: String? = null
	
	@Expose
	@SerializedName("status_image")
	private val statusImage: String? = null
	
	@Expose
	@SerializedName("battery_percentage")
	val batteryPercentage: String? = null
	
	/**
	 * Null or empty status image falls back to the literal no_image; the profile picture getter
	 * below does the same.
	 */
	fun getStatusImageOrDefault(): String {
		return if (TextUtils.isEmpty(statusImage)) "no_image" else statusImage!!

	}
	
	fun getUserProfilePictureOrDefault(): String {
		return if (TextUtils.isEmpty(userProfilePicture)) "no_image" else
			userProfilePicture!!
	}
	
}
