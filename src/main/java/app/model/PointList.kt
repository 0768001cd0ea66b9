/*
 * Gson wrapper for the list of GeoPoint coordinates under the key points.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PointList {

    @SerializedName("points")
    @Expose
    val points: List<GeoPoint>? = null

}
