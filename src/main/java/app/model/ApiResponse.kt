/*
 * Generic envelope that Gson fills from a server reply: an optional error code, a payload of type
 * T, and forceUpdate and maintenance flags read through getters; toJson writes the envelope back
 * out.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApiResponse<T> {
	
	@Expose
	@SerializedName("error")
	val error: ErrorResponse? = null
	
	@Expose
	@SerializedName("data")
	val data: T? = null
	
	@Expose
	@SerializedName("forceUpdate")
	private val forceUpdate: Boolean = false
	
	@Expose
	@SerializedName("maintenance")
	private val maintenance: Boolean = false
	
	@Expose
	@SerializedName("response")
	private val response: Boolean = true
	
	fun getForceUpdate(): Boolean {
		return forceUpdate

	}
	
	fun getMaintenance(): Boolean {
		return maintenance

	}
	
	fun toJson(): String {
		return Gson().toJson(this)!!
	}
	
}
