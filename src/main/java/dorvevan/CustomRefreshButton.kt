/*
 * Inflates a refresh layout into this LinearLayout and wires its tap: the button disables itself,
 * starts spinning its icon, then calls the registered TapListener. Spinning continues until the
 * caller calls stopSpinning, which halts the rotation and re-enables taps, so every refresh action
 * must end with that call.
 */
package dorvevan

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import animation.AnimatorHelper
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2

class CustomRefreshButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? =
null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private var buttonView: View? = null
    private var refreshAction: TapListener? = null
    private var rotationAnimator: ObjectAnimator? = null

    init {
        initView()
    }

    private fun initView(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        buttonView = inflater.inflate(R.layout.custom_refresh_button, null)
        // Spinning starts before the listener runs, so the icon is already turning even if onTap
        // finishes its work synchronously.
        buttonView?.setOnClickListener {
            startSpinning()
            refreshAction?.onTap()
        }

        val imageView = buttonView?.findViewById<ImageView>(Resources2.Id.refreshIcon)!!
        rotationAnimator = AnimatorHelper.createAnimator(imageView, "rotation", false, true, false,
                500, 0, 0f, 360f)
        addView(buttonView)
    }

    private fun startSpinning(){
        // Disabling the button blocks further taps, so a second refresh cannot start while one is
        // still spinning.
        buttonView?.isEnabled = false
        rotationAnimator?.start()
    }

    fun stopSpinning(){
        // ObjectAnimator.end() jumps to the final value of 360 degrees, which looks the same as
        // the resting angle, so the icon stops upright.
        rotationAnimator?.end()
        buttonView?.isEnabled = true
    }

    fun setCustomRefreshButtonAction(customRefreshButtonAction: TapListener){
        refreshAction = customRefreshButtonAction
    }
}
