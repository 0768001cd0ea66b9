/*
 * Lets the user choose a point on a map, name it, set a radius with a seek bar and send it to the
 * server, either as a new place in a group or as an edit of an existing place. onCreateView reads
 * the group id and an optional place JSON from the arguments, and a non-null place switches on
 * edit mode and fills in the fields. Once the map is ready the camera moves to the saved point or
 * to the last known device location. Each time the camera stops, its centre becomes
 * selectedLatLng, the radius circle is redrawn and the address is looked up again. Save sends
 * selectedLatLng and progress through createPlace or updatePlace, and each of them can retry
 * itself from a no-internet dialog.
 */
package app.fragments

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.userstats.GeoHelper
import app.userstats.DialogHelper.showNoInternetDialog
import java.util.Locale
import app.model.Place
import app.model.PlaceVisit
import app.model.ApiResponse
import belvidor.common.res.R.id as Id
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.PermissionHelper
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.showProgressDialog

class AddPlaceFragment : BaseFragment(), View.OnClickListener, OnMapReadyCallback {
    /**
     * Read from the "selectedGroupId" argument and used only when creating; the save path unwraps
     * it with !!, so create mode needs it set.
     */
    private var groupId: String? = null
    /**
     * Parsed from the "place" argument JSON; a non-null value switches on edit mode and supplies
     * the id, saved coordinates and starting radius.
     */
    private var place: Place? = null
    private var isEditMode = false
    private var cache: HashMap<Any, Any>? = null
    /**
     * Null until onMapReady runs, which is why every use goes through a safe call.
     */
    var map: GoogleMap? = null
        private set
    /**
     * Connected when the view is built and disconnected in onDestroyView.
     */
    private var apiClient: GoogleApiClient? = null
    /**
     * The point that is saved. It is set by onMapReady, by moveCameraTo and by the camera-idle
     * listener, so it follows the map centre.
     */
    var selectedLatLng: LatLng? = null
    /**
     * Taken from the seek bar once it is set up, then set by the seek bar listener.
     */
    private var progress = 0
    var geoHelper: GeoHelper? = null
        private set
    private var locationClient: FusedLocationProviderClient? = null
    private val zoomLevel = 15F
    /**
     * Matched in onActivityResult to recognise the place picker's result.
     */
    private val placePickerRequestCode = 1
    /**
     * Lower bound enforced by the seek bar listener, which pushes smaller values back up to it.
     */
    var minProgress = 150
        private set


    /**
     * Wires the seek bar before the map. The map arrives later through getMapAsync, so until
     * onMapReady runs, the seek bar's map calls do nothing.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_add_place, container, false)!!
        val context = getContext()!!
        apiClient = buildApiClient(context)

        // Min value of seek bar
        view.findViewById<SeekBar>(Id.seekBar).progress = minProgress
        // Progress sensitivity
        view.findViewById<SeekBar>(Id.seekBar).incrementProgressBy(100)
        // The listener is not attached yet, so the field is seeded by hand. incrementProgressBy
        // adds 100 to the current value: 150 becomes 250 if the bar's max allows it.
        progress = view.findViewById<SeekBar>(Id.seekBar).progress

        // On each change the circle is redrawn around selectedLatLng and the camera zooms to fit.
        // A value below minProgress is set back to minProgress. That re-enters this method, so a
        // drag to 40 briefly draws 40 and then redraws at 150.
        view.findViewById<SeekBar>(Id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressInt: Int, fromUser: Boolean) {
                progress = progressInt
                map?.clear()
                map?.addCircle(geoHelper?.buildCircle(selectedLatLng, progress))
                if (progressInt < minProgress)
                    view.findViewById<SeekBar>(Id.seekBar).progress = minProgress
                view.findViewById<TextView>(Id.distance).text = view.findViewById<SeekBar>(Id.seekBar).progress
                        .toString() + getString(R.string.m_zone)
                // zoomForRadius is given the diameter: a progress of 250 passes 500. geoHelper is
                // assigned before any code sets the bar after the listener exists, so the !!
                // holds.
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        selectedLatLng,
                        geoHelper?.zoomForRadius(progress * 2)?.toFloat()!!))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        geoHelper = GeoHelper()
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity() as Activity)
        val mapView = view.findViewById<MapView>(Id.mapView)
        // MapView needs the host's lifecycle calls forwarded: onCreate here, then onResume,
        // onPause and onDestroy below. getMapAsync calls onMapReady later.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)

        // Arguments must be present, because the !! throws otherwise.
        groupId = getArguments()!!.getString("selectedGroupId")
        place = Gson().fromJson(getArguments()!!.getString("place"), Place::class.java)

        if (place != null) {
            isEditMode = true
            view.findViewById<EditText>(Id.placeName).setText(place?.name)
            view.findViewById<EditText>(Id.address).setText(place?.address)
            // The listener is installed by now, so this also updates progress to the saved radius.
            view.findViewById<SeekBar>(Id.seekBar).progress = (place?.radius!!.toInt())
        }

        // Shows the bar's final value, either the starting value or the saved radius.
        view.findViewById<TextView>(Id.distance).text = view.findViewById<SeekBar>(Id.seekBar)
                .progress.toString() + getString(R.string.m_zone)

        // All three views share onClick, which tells them apart by identity.
        view.findViewById<EditText>(Id.address).setOnClickListener(this)
        view.findViewById<TextView>(Id.save).setOnClickListener(this)
        view.findViewById<ImageView>(Id.back).setOnClickListener(this)
        return view
    }

    /**
     * Passes the fragment's resume on to the MapView before the superclass runs.
     */
    override fun onResume() {
        getView()?.findViewById<MapView>(Id.mapView)?.onResume()
        super.onResume()
    }

    override fun onPause() {
        getView()?.findViewById<MapView>(Id.mapView)?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        getView()?.findViewById<MapView>(Id.mapView)?.onDestroy()
        super.onDestroy()
    }

    override fun onClick(view_: View?) {
        when (view_) {
            // Views are matched by identity against those found from getView(); if getView() is
            // null, no branch runs.
            getView()?.findViewById<EditText>(Id.address) -> {
                // The chosen place comes back through onActivityResult under
                // placePickerRequestCode.
                startActivityForResult(com.google.android.gms.location.places.ui.PlacePicker.IntentBuilder().build(getActivity() as Activity), placePickerRequestCode)
            }
            getView()?.findViewById<TextView>(Id.save) -> {
                val placeName = getView()?.findViewById<EditText>(Id.placeName)?.text.toString().trim()

                // A blank or whitespace-only name shows a dialog and sends nothing.
                if (placeName.isEmpty()) {
                    android.support.v7.app.AlertDialog.Builder(getContext()!!).run {
                        setMessage(getString(R.string.you_should_add_a_name_for_the_place))
                        setPositiveButton(getContext()!!.getString(R.string.ok), NoOpClickListener)
                        create()
                    }.show()
                } else {
                    if (isEditMode) {
                        // The request takes longitude before latitude.
                        updatePlace(
                                place?.id!!,
                                placeName,
                                selectedLatLng?.longitude.toString(),
                                selectedLatLng?.latitude.toString(),
                                progress.toString(),
                                getView()?.findViewById<EditText>(Id.address)?.text.toString())
                    } else {
                        // Create mode sends the group id, while edit mode sends the place id.
                        createPlace(
                                groupId!!,
                                placeName,
                                selectedLatLng?.longitude.toString(),
                                selectedLatLng?.latitude.toString(),
                                progress.toString(),
                                getView()?.findViewById<EditText>(Id.address)?.text.toString())
                    }
                }

            }
            getView()?.findViewById<ImageView>(Id.back) -> {
                getActivity()!!.onBackPressed()
            }
        }
    }

    /**
     * The idle listener is attached after the first camera move starts, so when that move settles
     * it overwrites selectedLatLng and replaces the address field, including an address filled in
     * for editing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Until the camera first stops, the point is the centre the map shows.
        selectedLatLng = googleMap.getCameraPosition().target

        if (isEditMode) {
            val lat = place?.latitude!!.toDouble()
            val lng = place?.longitude!!.toDouble()
            moveCameraTo(googleMap, LatLng(lat, lng))
        } else {
            moveToCurrentLocation(googleMap)
        }

        map?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                map?.clear()
                val lat = map?.getCameraPosition()?.target?.latitude
                val lng = map?.getCameraPosition()?.target?.longitude

                // Runs on every camera stop, and asks for at most one address for the new centre.
                val geocoder = Geocoder(getContext(), Locale.getDefault())
                val addressList: List<Address>? = try { geocoder.getFromLocation(lat!!, lng!!, 1) } catch (e: java.io.IOException) { null }

                selectedLatLng = map?.getCameraPosition()?.target
                // Needed because clear() above removed the previous circle.
                map?.addCircle(geoHelper?.buildCircle(selectedLatLng, progress))

                // An empty or failed lookup (no network) leaves whatever is already in the address field.
                if (!addressList.isNullOrEmpty()) {
                    getView()?.findViewById<EditText>(Id.address)?.setText(
                            addressList[0].getAddressLine(0))
                }
            }
        })
    }

    /**
     * Without coarse location permission nothing happens and the camera stays at its default
     * target. The my-location dot and button are turned off either way. A failed task or a null
     * last location also leaves the camera where it is.
     */
    private fun moveToCurrentLocation(map: GoogleMap?) {
        if (PermissionHelper.hasPermission(getContext(), ACCESS_COARSE_LOCATION)) {
            map?.getUiSettings()?.setMyLocationButtonEnabled(false)
            map?.setMyLocationEnabled(false)
            locationClient?.getLastLocation()?.addOnCompleteListener(getActivity() as Activity, object : com.google.android.gms.tasks.OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    if (task.isSuccessful()) {
                        val location = task.getResult()
                        if (location != null) {
                            // Holds both coordinates despite its name.
                            val lng = LatLng(location.latitude, location.longitude)
                            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(lng, zoomLevel))
                        }
                    }
                }
            })
        }
    }

    /**
     * Sets selectedLatLng at once, so a save before the camera settles still uses this point. The
     * camera jumps there at zoom 3, then zooms in to zoomLevel over 2000 ms.
     */
    private fun moveCameraTo(map: GoogleMap?, lng: LatLng) {
        selectedLatLng = LatLng(lng.latitude, lng.longitude)
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 3F))
        map?.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 2000, null)
    }


    /**
     * Assigns the field and also returns it, so the caller's assignment stores the same client
     * again.
     */
    private fun buildApiClient(context: Context): GoogleApiClient? {
        apiClient = GoogleApiClient.Builder(context).addApi(LocationServices.API).build()
        apiClient?.connect()
        return apiClient
    }

    /**
     * Only a successful picker result is handled here; a cancelled one and other request codes go
     * to the superclass. The name and address are filled from the pick. The camera move then ends
     * in the idle listener, which may replace the address with the geocoder's line.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == placePickerRequestCode && resultCode == Activity.RESULT_OK) {
            val place = com.google.android.gms.location.places.ui.PlacePicker.getPlace(getContext(), data)
            moveCameraTo(map, place.getLatLng())
            getView()?.findViewById<EditText>(Id.address)?.setText(place.getAddress())
            getView()?.findViewById<EditText>(Id.placeName)?.setText(place.getName())

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shows a progress dialog, then sends the place to the server. handleResponse reports whether
     * the call failed and whether the failure was a lost connection. On success the returned place
     * is handed to MainActivity. A retry calls this method again with the same values, so it opens
     * its own progress dialog.
     */
    private fun createPlace(groupId: String, name: String, longitude: String, latitude: String, radius: String, address: String) {
        val progressDialog = showProgressDialog(getContext()!!, getString(R.string.please_wait))
        ApiClient.createPlace(groupId, name, longitude, latitude, radius, address, object : JsonCallback {
            override fun onSuccess(obj: Any?) {
                val response = obj as ApiResponse<PlaceVisit>
                val (failed, noInternet) = handleResponse(getContext()!!, response)
                if (failed) {
                    // Only an error handleResponse leaves to the caller offers a retry; other
                    // errors just close the progress dialog.
                    if (noInternet) {
                        showNoInternetDialog(getContext()!!) {
                            createPlace(groupId, name, longitude, latitude, radius, address)
                        }
                    }
                } else {
                    (getActivity() as MainActivity).addPlace(
                            response.data?.place!!, true)
                    hideKeyboard(getView()?.findViewById<EditText>(Id.placeName))
                }
                // Dismissed on every onSuccess path, so only the retry's new dialog stays open.
                progressDialog.dismiss()
            }

            // Every transport failure offers a retry.
            override fun onFailure(obj: Any?) {
                showNoInternetDialog(getContext()!!) {
                    createPlace(groupId, name, longitude, latitude, radius, address)
                }
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Same flow as createPlace, but it edits by place id and on success simply leaves the screen.
     */
    private fun updatePlace(placeId: String, name: String, longitude: String, latitude: String, radius: String, address: String) {
        val progressDialog = showProgressDialog(getContext()!!, getString(R.string.please_wait))

        ApiClient.editPlace(placeId, name, longitude, latitude, radius, address, object : JsonCallback {
            override fun onSuccess(obj: Any?) {
                val response = obj as ApiResponse<PlaceVisit>
                val (failed, noInternet) = handleResponse(getContext()!!, response)
                if (failed) {
                    if (noInternet) {
                        showNoInternetDialog(getContext()!!) {
                            updatePlace(placeId, name, longitude, latitude, radius, address)
                        }
                    }
                } else {
                    // Leaving the screen is the only result shown for a successful edit.
                    getActivity()!!.onBackPressed()
                    hideKeyboard(getView()?.findViewById<EditText>(Id.placeName))
                }
                progressDialog.dismiss()
            }

            override fun onFailure(obj: Any?) {
                showNoInternetDialog(getContext()!!) {
                    updatePlace(placeId, name, longitude, latitude, radius, address)
                }
                progressDialog.dismiss()
            }
        })
    }

    override fun clearViews() {
        cache?.clear()
    }

    /**
     * The MapView is destroyed while getView() can still return it. The location client is
     * disconnected before the superclass tears the view down, and the cache is cleared last.
     */
    override fun onDestroyView() {
        getView()?.findViewById<MapView>(Id.mapView)?.onDestroy()
        apiClient?.disconnect()
        super.onDestroyView()
        clearViews()
    }

    /**
     * Used for the name-required dialog, whose button only closes the dialog.
     */
    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {}
    }
}
