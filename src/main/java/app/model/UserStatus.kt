/*
 * One selectable status with id, text and an image read from JSON.
 */
package app.model

import android.text.TextUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserStatus {

    @Expose
    @SerializedName("id")
    val id: String? = null

    @Expose
    @SerializedName("status")
    val status: String? = null

    @Expose
    @SerializedName("status_image")
    private val statusImage: String? = null

    val statusImageOrDefault: String
        get() {
            // Null or empty image gives the literal no_status_image, not the no_image used by the
            // feed classes.
            return if (TextUtils.isEmpty(statusImage)) "no_status_image" else
                statusImage!!
        }
}
