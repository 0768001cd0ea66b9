/*
 * Inflates the user details layout and routes its button clicks. The directions button starts an
 * ACTION_VIEW intent with a geo: URI built from the stored user's coordinates. The report button
 * calls UserDetailsAction.onReport. The user and the listener are both supplied from outside after
 * construction; until a listener is set, report clicks do nothing.
 */
package dorvevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_user_details.view.*
import app.model.User
import belvidor.find_phone_friends.map.R
import java.util.Locale

class CustomUserDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), View.OnClickListener {

    private var rootView: View? = null
    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private val ONLINE_LAST_UPDATE_TIME = 30 * 60 * 1000
    private var user: User? = null
    private var actionListener: UserDetailsAction? = null

    init {
        initViews()
    }

    override fun onClick(v: View?) {
        when (v) {
            rootView?.getDirections -> {
                // The %s conversion prints each coordinate with its toString, e.g.
                // "geo:52.5,13.4".
                val uri = String.format(Locale.ENGLISH, "geo:%s,%s", user?.latitude, user?.longitude)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                context.startActivity(intent)
            }
            rootView?.report -> {
                actionListener?.onReport()
            }
        }
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.view_user_details, null)
        rootView?.getDirections?.setOnClickListener(this)
        rootView?.report?.setOnClickListener(this)
        // The delete button has this view as its listener, but onClick has no branch for it.
        rootView?.delete?.setOnClickListener(this)
        addView(rootView)
    }

    fun getONLINE_LAST_UPDATE_TIME(): Int {
        return ONLINE_LAST_UPDATE_TIME
    }

    fun getUser(): User? {
        return user
    }

    fun setUser(user: User?) {
        this.user = user
    }

    fun setOnUserDetailsAction(onUserDetailsAction: UserDetailsAction) {
        this.actionListener = onUserDetailsAction
    }

    interface UserDetailsAction {
        fun onReport()
    }
}
