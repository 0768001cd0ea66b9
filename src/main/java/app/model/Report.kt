/*
 * Gson model of one report time together with the users it lists, read from the keys time and
 * users.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.formatTime

class Report {

    @SerializedName("time")
    @Expose
    private val time: String? = null

    @SerializedName("users")
    @Expose
    val users: List<User>? = null

    /**
     * Returns the raw time run through formatTime, or null when no time was parsed.
     */
    fun getTime(): String? {
        return if (time != null) {
            time.formatTime()
        } else {
            time
        }
    }
}
