/*
 * Builds ObjectAnimators that change one float property of a view. animate is a shortcut with no
 * repeat, reverse, bounce or delay, while createAnimator takes all of these options.
 */
package animation

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.BounceInterpolator

// Helper functions for creating and configuring ObjectAnimators for views.
object AnimatorHelper {

fun animate(view:View, animationType: String, duration: Int, vararg values: Float): ObjectAnimator {
    val animator = createAnimator(view, animationType, false, false, false, duration, 0, *values)
    return animator
}

fun createAnimator(view: View, animationType: String, reverse:Boolean, infinite:Boolean, bounce:Boolean, duration:Int, startDelay:Int, vararg values: Float): ObjectAnimator{
    var result = ObjectAnimator.ofFloat(view, animationType ,*values).apply {
        setDuration(duration.toLong())
        setStartDelay(startDelay.toLong())
        if(infinite){
            repeatCount = ObjectAnimator.INFINITE
        }
        if(reverse){
            // REVERSE only takes effect when the animation repeats, so it needs infinite to be set
            // as well.
            repeatMode = ObjectAnimator.REVERSE

        }
        if(bounce){
            interpolator = BounceInterpolator()
        }
    }
    return result
}
}
