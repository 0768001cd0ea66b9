/*
 * Gson model of a saved place, with its identity, position, radius and address kept as strings.
 */
package app.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.urlDecode

class Place {

    @SerializedName("id")
    @Expose
    val id: String? = null

    /**
     * Reading name URL-decodes the stored value on every access and throws if the name is null.
     */
    @SerializedName("name")
    @Expose
    val name: String? = null
        get() = urlDecode(field!!)

    @SerializedName("longitude")
    @Expose
    val longitude: String? = null

    @SerializedName("latitude")
    @Expose
    val latitude: String? = null

    @SerializedName("radius")
    @Expose
    val radius: String? = null

    @SerializedName("address")
    @Expose
    val address: String? = null

    /**
     * Serializes this place with a new Gson instance on each read.
     */
    val json: String
        get() = Gson().toJson(this)
}
