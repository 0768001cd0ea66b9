/*
 * Gson-mapped settings bundle that groups the device session, user, chat credentials and
 * verification state with location-update thresholds and status lists.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppSettings {
	
	@Expose
	@SerializedName("user_device")
	val userDevice: UserDevice? = null
	
	@Expose
	@SerializedName("user")
	val user: User? = null
	
	@Expose
	@SerializedName("chat")
	val chat: Chat? = null
	
	@Expose
	@SerializedName("user_verification")
	val userVerification: UserVerification? = null
	
	/**
	 * These thresholds arrive as strings, so callers must parse them; each is null when its key is
	 * absent.
	 */
	@Expose
	@SerializedName("auto_update_distance_walking")
	val autoUpdateDistanceWalking: String? = null
	
	@Expose
	@SerializedName("auto_update_distance_driving")
	val autoUpdateDistanceDriving: String? = null
	
	@Expose
	@SerializedName("auto_update_time")
	val autoUpdateTime: String? = null
	
	@Expose
	@SerializedName("realtime_auto_refresh_update")
	val realtimeAutoRefreshUpdate: String? = null
	
	@Expose
	@SerializedName("max_time_between_points")
	val maxTimeBetweenPoints: String? = null
	
	/**
	 * Typed Any, so Gson fills it with maps, strings or numbers as the JSON holds them.
	 */
	@Expose
	@SerializedName("reasons")
	val reasons: List<Any> = ArrayList()
	
	@Expose
	@SerializedName("status")
	val status: List<UserStatus> = ArrayList()
	
}
