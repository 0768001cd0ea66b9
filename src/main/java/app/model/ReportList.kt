/*
 * Gson wrapper that reads the JSON key report into the reports list.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReportList {

    @SerializedName("report")
    @Expose
    val reports: List<Report>? = null

}
