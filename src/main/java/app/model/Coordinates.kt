/*
 * Mutable position sample whose unset fields stay null; a default Gson leaves null fields out of
 * toJson output.
 */
package app.model

import com.google.gson.Gson

class Coordinates {

    var latitude: Double? = null
    var longitude: Double? = null
    var bearing: Float? = null
    var accuracy: Float? = null
    var speed: Float? = null
    var time: Long? = null

    fun toJson(): String {
        return Gson().toJson(this)!!
    }
}
