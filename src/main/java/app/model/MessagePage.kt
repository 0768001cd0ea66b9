/*
 * Gson model for one page of messages. Its getter is exposed to Java as hasNext, and messages
 * starts as an empty list.
 */
package app.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MessagePage {

    @SerializedName("has_next")
    @Expose
    @get:JvmName("hasNext")
    val hasNext: Boolean = false

    @SerializedName("messages")
    @Expose
    val messages: List<Comment> = ArrayList()

}
