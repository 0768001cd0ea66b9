package dorvevan

import android.app.Activity
import android.content.Context
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.custom_info_window.view.*
import app.model.User
import belvidor.find_phone_friends.map.R
import utilities.dpToPx

class CustomInfoWindowAdapter(private val context: Context) : GoogleMap.InfoWindowAdapter {
    private lateinit var view: View

    override fun getInfoWindow(marker: Marker?): View {
        // The cast throws unless this adapter was built with an Activity.
        val inflater = (context as Activity).layoutInflater
        view = inflater.inflate(R.layout.custom_info_window, null)

        // The marker tag must be a User; a null marker or any other tag throws here.
        val userDetails = marker?.tag as User
        // "no_image" marks a user without a status image; only real images get the fixed 30 dp
        // box.
        if (userDetails.statusImage != "no_image") {
            val params = view.image.layoutParams
            params.height = dpToPx(30)
            params.width = dpToPx(30)
            view.image.adjustViewBounds = true
            view.image.layoutParams = params
        }
        // A height of 0 lets Picasso keep the aspect ratio at 30 dp wide.
        val requestCreator = Picasso.with(context).load(userDetails.statusImage).resize(dpToPx(30), 0)
        // The map draws the returned view once. An image from Picasso's memory cache is set at
        // once; one that arrives later shows the window again, which then finds it in the cache.
        var drawn = false
        requestCreator.into(view.image, object : Callback {
            override fun onSuccess() {
                if (drawn && marker?.isInfoWindowShown == true) marker.showInfoWindow()
            }

            override fun onError() {}
        })
        drawn = true

        val statusTxt = view.text
        statusTxt.text = userDetails.status

        val name = view.userName
        name.text = userDetails.fullname

        return view
    }

    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

}
