/*
 * Shows one trip on a full-screen map with its user, time span, top speed and mode. The trip
 * arrives as JSON in the "tripJson" argument and fills the text views at once. Its route points
 * are fetched by loadTrip only after the MapView reports a ready map. onMapReady also stores the
 * map in the map field, and the response callback draws through that field, so drawing is skipped
 * while it is still null. The lifecycle overrides forward resume, pause and destroy to the
 * MapView.
 */
package app.fragments

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.model.ApiResponse
import app.model.PointList
import app.model.TripFeed
import app.userstats.DialogHelper
import app.userstats.DurationFormatter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.ButtCap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import connection.ApiClient
import connection.JsonCallback
import java.sql.Date
import java.text.SimpleDateFormat
import belvidor.find_phone_friends.map.R
import belvidor.resources.Resources2
import utilities.PermissionHelper
import utilities.formatDate
import utilities.handleResponse

class TripMapFragment : BaseFragment(), OnMapReadyCallback {
    /**
     * Set by onMapReady and null until then; every draw call goes through a safe call on it.
     */
    private var map: GoogleMap? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater?.inflate(R.layout.fragment_full_map_trip, container, false)!!

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        // Passes the saved state to the MapView, whose lifecycle calls must be forwarded by its
        // host.
        view.findViewById<MapView>(Resources2.Id.mapView)?.onCreate(savedInstanceState)
        view.findViewById<MapView>(Resources2.Id.mapView)?.getMapAsync(this)

        val json = arguments!!.getString("tripJson")
        val trip = Gson().fromJson(json, TripFeed::class.java)
        // A second ready callback that ignores its map parameter and only starts the point fetch,
        // so no request is sent before a map exists; throws if the trip has no id.
        view.findViewById<MapView>(Resources2.Id.mapView)?.getMapAsync { loadTrip(trip.tripId!!) }

        // Trip User
        Picasso.with(context)
            .load(trip.userProfilePictureOrDefault)
            .resize(100, 0)
            .into(view.findViewById<RoundedImageView>(Resources2.Id.profilePicture))

        view.findViewById<TextView>(Resources2.Id.userName).text = trip.userFullname
        view.findViewById<TextView>(Resources2.Id.battery).text = "${trip.batteryPercentage}%"
        view.findViewById<TextView>(Resources2.Id.topSpeed).text = String.format("%s Km/h", trip.topSpeed)

        // startTime and endTime are read as epoch milliseconds and throw if missing.
        val startTime = Date(trip.startTime!!.toLong())
        val endTime = Date(trip.endTime!!.toLong())
        // A 12-hour clock with AM/PM, so the line reads like "02:05 PM - 03:40 PM (duration)".
        val dateFormat = SimpleDateFormat("hh:mm a")
        view.findViewById<TextView>(Resources2.Id.tripTime).text =
            String.format("%s - %s (%s)", dateFormat.format(startTime), dateFormat.format(endTime), DurationFormatter.formatDuration(startTime, endTime))

        view.findViewById<TextView>(Resources2.Id.tripDate).text =
            formatDate(context!!, Date(trip.startTime!!.toLong()), "dd MMM, yyyy")

        view.findViewById<TextView>(Resources2.Id.mode).text = trip.mode

        // Any other mode leaves the icon from the layout unchanged.
        when (trip.mode) {
            "automotive" -> {
                view.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_volks_car)
            }
            "walking" -> {
                view.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_walking)
            }
            "running" -> {
                view.findViewById<ImageView>(Resources2.Id.activityModeImage).setImageResource(R.drawable.ic_jogging)
            }
        }

        view.findViewById<ImageView>(Resources2.Id.back).setOnClickListener {
            activity!!.onBackPressed()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<MapView>(Resources2.Id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view?.findViewById<MapView>(Resources2.Id.mapView)?.onPause()
    }

    override fun onDestroyView() {
        // Destroys the MapView while the fragment's view can still be found, before super tears it
        // down.
        view?.findViewById<MapView>(Resources2.Id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        enableMyLocation(googleMap)
    }

    /**
     * Only when coarse location permission is held does it turn off both the my-location button
     * and the my-location layer; without the permission the map is left as it is.
     */
    private fun enableMyLocation(googleMap: GoogleMap?) {
        if (PermissionHelper.hasPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            googleMap?.uiSettings?.isMyLocationButtonEnabled = false
            googleMap?.isMyLocationEnabled = false
        }
    }

    private fun loadTrip(tripId: String) {
        ApiClient.getTripPoints(tripId, object : JsonCallback {
            override fun onSuccess(body: Any?) {
                val apiResponse = body as ApiResponse<PointList>
                // The same flag pair as elsewhere: stop on the first flag, and offer a retry that
                // calls loadTrip again when the second is also set.
                val (shouldReturn, shouldShowDialog) = handleResponse(context, apiResponse)

                if (shouldReturn) {
                    if (shouldShowDialog) {
                        DialogHelper.showNoInternetDialog(context, true) {
                            loadTrip(tripId)
                        }
                    }
                } else {
                    // handle success
                    val data = apiResponse.data
                    val points = data?.points
                    // An empty or missing list draws nothing and leaves the camera where it was.
                    points?.takeIf { it.isNotEmpty() }?.let {
                        // A 20-pixel line with a rounded start and a flat end.
                        val polylineOptions = PolylineOptions()
                            .width(20f)
                            .color(ContextCompat.getColor(context!!, R.color.roadMapBlue))
                            .startCap(RoundCap())
                            .endCap(ButtCap())

                        val boundsBuilder = LatLngBounds.Builder()

                        // Each point goes into both the line and the bounds, so the camera frames
                        // the whole route; a null coordinate throws.
                        points.forEach { point ->
                            val lat = point.latitude!!.toDouble()
                            val lng = point.longitude!!.toDouble()
                            val latLng = LatLng(lat, lng)

                            polylineOptions.add(latLng)
                            boundsBuilder.include(latLng)
                        }

                        // 150 pixels of padding keep the route and its end markers away from the
                        // screen edges.
                        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 150)
                        map?.addPolyline(polylineOptions)
                        map?.moveCamera(cameraUpdate)

                        // The start marker goes on the first point and the end marker on the last;
                        // a one-point trip puts both on the same spot.
                        val startPoint = points[0]
                        addMarker(map, LatLng(startPoint.latitude!!.toDouble(), startPoint.longitude!!.toDouble()), R.drawable.ic_start_trip_marker)

                        val endPoint = points.last()
                        addMarker(map, LatLng(endPoint.latitude!!.toDouble(), endPoint.longitude!!.toDouble()), R.drawable.ic_end_trip_marker)

                    }
                }
            }

            override fun onFailure(call: Any?) {
                // No retry dialog is shown once the fragment has lost its context.
                if (context != null) {
                    DialogHelper.showNoInternetDialog(context, true) {
                        loadTrip(tripId)
                    }
                }
            }
        })
    }

    private fun addMarker(googleMap: GoogleMap?, location: LatLng, markerIcon: Int) {
        // The icon resource is turned into a bitmap because the marker takes its icon from a
        // bitmap descriptor.
        val vectorDrawable = ContextCompat.getDrawable(activity!!, markerIcon)
        val bitmap = vectorDrawable!!.toBitmap()
        val markerOptions = MarkerOptions()
            .position(location)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))

        googleMap?.addMarker(markerOptions)
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly. Any other drawable is painted into a new
     * ARGB bitmap of its intrinsic size, so a 48x36 vector becomes a 48x36 bitmap.
     */
    private fun Drawable.toBitmap(): Bitmap {
        if (this is BitmapDrawable) {
            if (this.bitmap != null) {
                return this.bitmap
            }
        }

        val bitmap: Bitmap

        // A width or height of zero or less cannot size a bitmap, so one pixel is used instead.
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or draw would paint at whatever bounds the drawable
        // had before.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }
}
