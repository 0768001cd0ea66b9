/*
 * Verification state: a counter kept as a string and a flag that is false when absent.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserVerification {

    @Expose
    @SerializedName("counter")
    val counter: String? = null

    @Expose
    @SerializedName("is_verified")
    val isVerified: Boolean = false
}
