/*
 * Gson response wrapper whose about field holds the HTML content under the key about.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AboutResponse {

    @SerializedName("about")
    @Expose
    val about: HtmlContent? = null

}
