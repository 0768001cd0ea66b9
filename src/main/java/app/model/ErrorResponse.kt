/*
 * Error part of a reply, holding a numeric code that is null when absent.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ErrorResponse {
	
	@Expose
	@SerializedName("code")
	val code: Int? = null
	
}
