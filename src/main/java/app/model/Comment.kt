package app.model

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import utilities.getPreference

class Comment {

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("text")
    var text: String? = null

    @Expose
    @SerializedName("created")
    var created: String? = null

    @Expose
    @SerializedName("user_id")
    var userId: String? = null

    @Expose
    @SerializedName("user_fullname")
    var userFullname: String? = null

    @Expose
    @SerializedName("user_profile_pic")
    private var userProfilePic: String? = null

    val userProfilePicOrDefault: String
        get() {
            // Falls back to "empty", not the "no_image" placeholder the other models use.
            return if (TextUtils.isEmpty(userProfilePic)) "empty" else userProfilePic!!
        }

    fun setUserProfilePic(userProfilePic: String) {
        this.userProfilePic = userProfilePic
    }

    var isVisible: Boolean = true
    var selected: Boolean = false

    // True when the comment was written by the user stored in preferences
    fun isCurrentUser(context: Context): Boolean {
        // Requires the "user" preference to hold a User JSON string, which is parsed on every
        // call.
        return Gson().fromJson(getPreference(context, "user") as String, User::class.java).id == userId
    }
}
