/*
 * Gson model of one coordinate, with longitude and latitude kept as raw strings.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GeoPoint {

    @SerializedName("longitude")
    @Expose
    val longitude: String? = null

    @SerializedName("latitude")
    @Expose
    val latitude: String? = null

}
