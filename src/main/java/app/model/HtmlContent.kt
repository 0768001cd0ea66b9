/*
 * Wraps an HTML string returned by the server, null when absent.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HtmlContent {
	@Expose
	@SerializedName("html")
	val html: String? = null
}
