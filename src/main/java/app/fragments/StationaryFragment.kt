/*
 * Shows one stationary period from the "stationaryJson" argument: the user's picture, name and
 * battery, start and end times, address, date and a bold duration, plus a marker on an embedded
 * map. onCreateView parses the model and sets stationaryLocation; the map arrives later through
 * onMapReady, which centers on that location. The MapView's lifecycle is driven by hand from the
 * fragment's onCreateView, onResume, onPause and onDestroy. The marker and the camera move happen
 * only when coarse location permission is granted.
 */
package app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.model.StationaryFeed
import app.userstats.DurationFormatter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.sql.Date
import java.text.SimpleDateFormat
import belvidor.common.ui.R.id as Id
import belvidor.find_phone_friends.map.R
import utilities.PermissionHelper
import utilities.formatDate

class StationaryFragment : BaseFragment(), OnMapReadyCallback {

    private var locationClient: com.google.android.gms.location.FusedLocationProviderClient? = null

    private var googleMap: GoogleMap? = null

    /**
     * Set in onCreateView and read once the map is ready, to place the marker and aim the camera.
     */
    private var stationaryLocation: LatLng? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater?.inflate(R.layout.fragment_full_map_stationary, container, false)!!

        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(activity!!)

        // A MapView needs its lifecycle forwarded. getMapAsync calls onMapReady later, after this
        // method has set stationaryLocation.
        view.findViewById<MapView>(Id.mapView)?.onCreate(savedInstanceState)
        view.findViewById<MapView>(Id.mapView)?.getMapAsync(this)


        val json = arguments!!.getString("stationaryJson")
        val model = Gson().fromJson(json, StationaryFeed::class.java)

        // Coordinates arrive as strings; a null or non-numeric value throws here.
        val startLat = java.lang.Double.parseDouble(model.latitude!!)
        val startLon = java.lang.Double.parseDouble(model.longitude!!)

        stationaryLocation = LatLng(startLat, startLon)

        Picasso.with(context)
                .load(model.getUserProfilePictureOrDefault())
                .resize(100, 0)
                .into(view.findViewById<RoundedImageView>(Id.profilePicture))
        view.findViewById<TextView>(Id.userName).text = model.userFullname

        view.findViewById<TextView>(Id.battery).text = model.batteryPercentage + "%"

        // Start and end are epoch milliseconds sent as strings.
        val startTimeLong = java.lang.Long.parseLong(model.startTime!!)
        val endTimeLong = java.lang.Long.parseLong(model.endTime!!)

        val startTime = Date(startTimeLong)
        val endTime = Date(endTimeLong)

        // 12-hour clock with an AM/PM marker; for example, 14:05 shows as "02:05 PM".
        val sdf = SimpleDateFormat("hh:mm a")
        view.findViewById<TextView>(Id.startTime).text = sdf.format(startTime)
        view.findViewById<TextView>(Id.endTime).text = sdf.format(endTime)

        view.findViewById<TextView>(Id.address).text = model.address

        // The date line uses the start time.
        view.findViewById<TextView>(Id.tripDate).text =
                formatDate(context!!,
                        Date(java.lang.Long.parseLong(model.startTime!!)),
                        "dd MMM, yyyy")

        // Android N and later use the overload that takes flags; older versions use the deprecated
        // form. Either way the text is the label followed by the duration in bold.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            view.findViewById<TextView>(Id.text).text = Html.fromHtml(String
                    .format("%s <b>%s</b>",
                            context!!.getString(R.string.stationary_for),
                            DurationFormatter
                                    .formatDuration(startTime, endTime)),
                    Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            view.findViewById<TextView>(Id.text).text = Html.fromHtml(String
                    .format("%s <b>%s</b>",
                            context!!.getString(R.string.stationary_for),
                            DurationFormatter
                                    .formatDuration(startTime, endTime)))
        }

        view.findViewById<ImageView>(Id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity!!.onBackPressed()
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        // view may already be null here, so each forwarded call is null-safe.
        view?.findViewById<MapView>(Id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<MapView>(Id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<MapView>(Id.mapView)?.onDestroy()
    }

    /**
     * The map is kept in a field and centered as soon as it is ready.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        centerOnStationary(googleMap)
    }

    private fun centerOnStationary(googleMap: GoogleMap?) {
        // The device's own location layer and its button are turned off, so only the stationary
        // marker is shown.
        if (PermissionHelper.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
            googleMap?.setMyLocationEnabled(false)

            if (stationaryLocation != null) {
                addStationaryMarker(googleMap, R.drawable.ic_stationary_marker)
                // Zoom 15 around the stationary point.
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(stationaryLocation!!, 15f))
            }
        }
    }

    private fun addStationaryMarker(googleMap: GoogleMap?, drawableRes: Int) {
        stationaryLocation?.let {
            // Marker icons take a bitmap, so the drawable resource, which may be a vector, is
            // rasterized first.
            val vectorDrawable = ContextCompat.getDrawable(activity!!, drawableRes)
            val markerOptions = MarkerOptions()
                    .position(it)
                    .icon(BitmapDescriptorFactory
                            .fromBitmap(drawableToBitmap(vectorDrawable!!)))
            googleMap?.addMarker(markerOptions)
        }
    }

    // Drawables without an intrinsic size are rendered into a 1x1 bitmap
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable is reused as it is. Any other drawable is drawn into a new ARGB_8888
        // bitmap of its intrinsic size; for example, a 48x48 vector gives a 48x48 bitmap with
        // bounds 0,0,48,48.
        if (drawable is BitmapDrawable && drawable.bitmap != null)
            return drawable.bitmap

        val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
