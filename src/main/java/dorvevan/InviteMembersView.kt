/*
 * Wraps the invite members item layout as one clickable view. A click anywhere on it calls the
 * RefreshListener supplied through setInviteMembersActions. animateRotation spins the rounded
 * image between two rotation values.
 */
package dorvevan

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import animation.AnimatorHelper
import kotlinx.android.synthetic.main.item_invite_members.view.*
import belvidor.find_phone_friends.map.R

class InviteMembersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private var rootView: View? = null
    private var actions: RefreshListener? = null

    init {
        initView()
    }

    private fun initView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.item_invite_members, null)
        // The listener is read at click time, so it can be set after init; clicks made before that
        // do nothing.
        rootView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                actions?.onRefresh()
            }
        })
        addView(rootView)
    }

    fun setInviteMembersActions(inviteMembersActions: RefreshListener) {
        this.actions = inviteMembersActions
    }

    /**
     * Passes the roundedImage view, the "rotation" property and both end values to AnimatorHelper,
     * then starts the returned animator at once. Duration defaults to 300.
     */
    fun animateRotation(from: Float, to: Float, duration: Int = 300) {
        AnimatorHelper.createAnimator(rootView?.roundedImage!!, "rotation", false, false, false, duration, 0, from, to)
                .start()
    }
}
