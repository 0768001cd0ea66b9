/*
 * A LinearLayout that inflates a user row, shows a User's full name and profile picture, and
 * reports clicks on the row through a UserActionListener. setUser stores the user in member before
 * filling the views, and setItemSelected toggles the inner row's selected state.
 */
package dorvevan

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.model.User
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import belvidor.resources.Resources2
import belvidor.find_phone_friends.map.R

class UserItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var itemView: View? = null
    private var userActions: UserActionListener? = null
    var member: User? = null

    init {
        initView()
    }

    private fun initView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent and then added as the only child, so the layout's root layout
        // parameters are not applied.
        itemView = inflater.inflate(R.layout.item_user, null)

        // userActions is read at click time, so the listener can be set after construction; clicks
        // before that do nothing.
        itemView?.setOnClickListener { userActions?.onUserClick() }

        addView(itemView)
    }

    fun setUserActions(userActions: UserActionListener) {
        this.userActions = userActions
    }

    fun setUser(user: User) {
        member = user
        itemView?.findViewById<TextView>(Resources2.Id.name)?.text = user.fullname

        // The !! throws if the layout has no RoundedImageView with that id; the picture loads as a
        // 100 by 100 centre-cropped bitmap with the placeholder shown meanwhile.
        Glide.with(context)
                .load(user.profilePic)
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)
                .into(itemView?.findViewById<RoundedImageView>(Resources2.Id.profilePicture)!!)
    }

    /**
     * Sets the inner inflated view's state, not this LinearLayout's; calling with no argument
     * selects it.
     */
    fun setItemSelected(selected: Boolean = true) {
        itemView?.isSelected = selected

    }
}
