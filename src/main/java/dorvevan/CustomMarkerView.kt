/*
 * Inflates a marker layout once, loads a profile picture into its round image with Glide, and can
 * draw that layout into a bitmap. The inflated layout is kept in markerView and is never added to
 * this View, so setImage and renderToBitmap both work on that detached tree. renderToBitmap
 * repeats the image load, then measures, lays out and draws the tree onto a new canvas.
 */
package dorvevan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import belvidor.resources.Resources2
import belvidor.find_phone_friends.map.R

class CustomMarkerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var markerView: View? = null

    init {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the layout's root layout parameters are not applied; init
        // runs first, so markerView is set before either method is called.
        markerView = inflater.inflate(R.layout.custom_marker, null)
    }

    fun setImage(url: String?) {
        val glideRequest = Glide.with(context)
                .load(url)
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)

        // The !! throws if the layout holds no RoundedImageView with that id; the picture is
        // requested at 100 by 100 pixels, centre-cropped, with the placeholder shown meanwhile.
        val profilePic = markerView?.findViewById<RoundedImageView>(Resources2.Id.image)!!
        glideRequest.into(profilePic)
    }

    fun renderToBitmap(url: String?): Bitmap {

        val glideRequest = Glide.with(context)
                .load(url)
                .asBitmap()
                .override(100, 100)
                .centerCrop()
                .placeholder(R.drawable.ic_profilepic_placeholder)

        val profilePic = markerView?.findViewById<RoundedImageView>(Resources2.Id.image)!!
        glideRequest.into(profilePic)

        // Lay out the inflated marker at its measured size and draw it into a bitmap
        markerView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // Measuring with the bare UNSPECIFIED constant as each spec gives an unbounded spec of
        // size zero, so the layout takes its own wanted size, which layout then places at the
        // origin.
        markerView?.layout(0, 0, markerView!!.measuredWidth, markerView!!.measuredHeight)
        markerView?.buildDrawingCache()
        // Bitmap.createBitmap throws if the measured width or height is zero.
        val returnedBitmap = Bitmap.createBitmap(markerView!!.measuredWidth,
                markerView!!.measuredHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(returnedBitmap)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)

        val backgroundDrawable = markerView?.background
        backgroundDrawable?.draw(canvas)

        // Draws the whole laid-out tree, including the image view, onto the bitmap's canvas.
        markerView?.draw(canvas)

        return returnedBitmap

    }

}
