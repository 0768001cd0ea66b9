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
import com.google.android.gms.common.api.d_2
import com.google.android.gms.location.f_2
import com.google.android.gms.location.j
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.b_2
import com.google.android.gms.maps.c_2
import com.google.android.gms.maps.e_2
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.g_2
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.userstats.GeoHelper
import helpers.showNoInternetDialog
import java.util.Locale
import app.model.Place
import models.ResponseCreatePlace
import models.ResponseServer
import belvidor.common.res.R.id as Id
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.PermissionHelper
import utilities.handleResponse
import utilities.hideKeyboard
import utilities.showProgressDialog

class AddPlaceFragment : BaseFragment(), View.OnClickListener, e_2 {
    private var groupId: String? = null
    private var place: Place? = null
    private var isEditMode = false
    private var cache: HashMap<Any, Any>? = null
    var map: c_2? = null
        private set
    private var apiClient: d_2? = null
    var selectedLatLng: LatLng? = null
    /**
     * This only changes through the seek bar listener, so it stays 0 until the listener fires.
     */
    private var progress = 0
    var geoHelper: GeoHelper? = null
        private set
    private var locationClient: f_2? = null
    private val zoomLevel = 15F
    private val placePickerRequestCode = 1
    /**
     * This is the lower bound the seek bar listener enforces.
     */
    var minProgress = 150
        private set


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_add_place, container, false)!!
        val context = n()
        apiClient = buildApiClient(context)

        // Min value of seek bar
        view.findViewById<SeekBar>(Id.seekBar).progress = minProgress
        // Progress sensitivity
        view.findViewById<SeekBar>(Id.seekBar).incrementProgressBy(100)

        view.findViewById<SeekBar>(Id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progressInt: Int, fromUser: Boolean) {
                progress = progressInt
                map?.b()
                map?.a(geoHelper?.buildCircle(selectedLatLng, progress))
                // Setting the progress here runs this listener again with minProgress, so the
                // field, circle and label end at the minimum rather than the lower value.
                if (progressInt < minProgress)
                    view.findViewById<SeekBar>(Id.seekBar).progress = minProgress
                view.findViewById<TextView>(Id.distance).text = view.findViewById<SeekBar>(Id.seekBar).progress
                        .toString() + getString(R.string.m_zone)
                // The zoom is chosen for the full width of the circle: a progress of 150 asks for
                // a zoom that fits 300.
                map?.b(b_2.a(
                        selectedLatLng,
                        geoHelper?.zoomForRadius(progress * 2)?.toFloat()!!))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // This must be assigned before the edit-mode progress is set below, because that fires the
        // listener and its `!!` on geoHelper would throw.
        geoHelper = GeoHelper()
        locationClient = j.a(o() as Activity)
        val mapView = view.findViewById<MapView>(Id.mapView)
        mapView?.a(savedInstanceState)
        mapView?.a(this)

        groupId = l().getString("selectedGroupId")
        // A missing "place" argument gives null from Gson, which keeps the screen in create mode.
        place = Gson().fromJson(l().getString("place"), Place::class.java)

        if (place != null) {
            isEditMode = true
            view.findViewById<EditText>(Id.placeName).setText(place?.name)
            view.findViewById<EditText>(Id.address).setText(place?.address)
            // The seek bar listener is already attached, so this also updates the progress field;
            // a place without a radius throws here.
            view.findViewById<SeekBar>(Id.seekBar).progress = (place?.radius!!.toInt())
        }

        view.findViewById<TextView>(Id.distance).text = view.findViewById<SeekBar>(Id.seekBar)
                .progress.toString() + getString(R.string.m_zone)

        view.findViewById<EditText>(Id.address).setOnClickListener(this)
        view.findViewById<TextView>(Id.save).setOnClickListener(this)
        view.findViewById<ImageView>(Id.back).setOnClickListener(this)
        return view
    }

    override fun x() {
        w()?.findViewById<MapView>(Id.mapView)?.a()
        super.x()
    }

    override fun c_() {
        w()?.findViewById<MapView>(Id.mapView)?.b()
        super.c_()
    }

    override fun c() {
        w()?.findViewById<MapView>(Id.mapView)?.c()
        super.c()
    }

    override fun onClick(view_: View?) {
        when (view_) {
            // Views are matched by identity against those found from w(); if w() is null, no
            // branch runs.
            w()?.findViewById<EditText>(Id.address) -> {
                startActivityForResult(com.google.android.gms.location.places.a.a_2.a_3().a(o() as Activity), placePickerRequestCode)
            }
            w()?.findViewById<TextView>(Id.save) -> {
                val placeName = w()?.findViewById<EditText>(Id.placeName)?.text.toString().trim()

                // The name is trimmed, so a name of only spaces counts as empty and blocks saving.
                if (placeName.isEmpty()) {
                    android.support.v7.app.b_2.a_2(n()).run {
                        b(getString(R.string.you_should_add_a_name_for_the_place))
                        a(n().getString(R.string.ok), NoOpClickListener)
                        b()
                    }.show()
                } else {
                    if (isEditMode) {
                        // The request takes longitude before latitude, so b is passed ahead of a.
                        updatePlace(
                                place?.id!!,
                                placeName,
                                selectedLatLng?.b.toString(),
                                selectedLatLng?.a.toString(),
                                progress.toString(),
                                w()?.findViewById<EditText>(Id.address)?.text.toString())
                    } else {
                        // Create mode requires a "selectedGroupId" argument; without it this
                        // throws.
                        createPlace(
                                groupId!!,
                                placeName,
                                selectedLatLng?.b.toString(),
                                selectedLatLng?.a.toString(),
                                progress.toString(),
                                w()?.findViewById<EditText>(Id.address)?.text.toString())
                    }
                }

            }
            w()?.findViewById<ImageView>(Id.back) -> {
                o().onBackPressed()
            }
        }
    }

    override fun a(googleMap: c_2) {
        map = googleMap

        if (isEditMode) {
            val lat = place?.latitude!!.toDouble()
            val lng = place?.longitude!!.toDouble()
            moveCameraTo(googleMap, LatLng(lat, lng))
        } else {
            moveToCurrentLocation(googleMap)
        }

        map?.a(object : c_2.c_3 {
            override fun b() {
                map?.b()
                val lat = map?.a()?.a?.a
                val lng = map?.a()?.a?.b

                val geocoder = Geocoder(n(), Locale.getDefault())
                // Only one result is requested, and only its first address line is used.
                val addressList: List<Address>? = geocoder.getFromLocation(lat!!, lng!!, 1)

                // The selected point follows the map after every callback, so a saved place uses
                // where the map stopped, not the picker result.
                selectedLatLng = map?.a()?.a
                map?.a(geoHelper?.buildCircle(selectedLatLng, progress))

                // An empty result leaves whatever is already in the address field.
                if (addressList!!.isNotEmpty()) {
                    w()?.findViewById<EditText>(Id.address)?.setText(
                            addressList[0].getAddressLine(0))
                }
            }
        })
    }

    private fun moveToCurrentLocation(map: c_2?) {
        // Without coarse location permission the camera is not moved and no permission is
        // requested.
        if (PermissionHelper.hasPermission(n(), ACCESS_COARSE_LOCATION)) {
            map?.c()?.a(false)
            map?.a(false)
            locationClient?.a()?.a(o() as Activity, object : com.google.android.gms.tasks.c_2<Location> {
                override fun a(task: g_2<Location>) {
                    if (task.b()) {
                        val location = task.d()
                        // A successful task may still carry no location; the camera then stays
                        // where it is.
                        if (location != null) {
                            val lng = LatLng(location.latitude, location.longitude)
                            map?.b(b_2.a(lng, zoomLevel))
                        }
                    }
                }
            })
        }
    }

    private fun moveCameraTo(map: c_2?, lng: LatLng) {
        // The point is stored at once, so a save before the map settles still sends these
        // coordinates.
        selectedLatLng = LatLng(lng.a, lng.b)
        // The camera first jumps to zoom 3 and then animates to zoomLevel over 2000 ms, so the
        // user sees it zoom in on the point.
        map?.a(b_2.a(selectedLatLng, 3F))
        map?.a(b_2.a(zoomLevel), 2000, null)
    }


    private fun buildApiClient(context: Context): d_2? {
        apiClient = d_2.a_2(context).a(j.a).b()
        apiClient?.e()
        return apiClient
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == placePickerRequestCode && resultCode == Activity.RESULT_OK) {
            // A picked place overwrites both the address and any name already typed.
            val place = com.google.android.gms.location.places.a.a_2.a(n(), data)
            moveCameraTo(map, place.c())
            w()?.findViewById<EditText>(Id.address)?.setText(place.a())
            w()?.findViewById<EditText>(Id.placeName)?.setText(place.b())

        } else {
            // Other request codes and cancelled picks go to the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun createPlace(groupId: String, name: String, longitude: String, latitude: String, radius: String, address: String) {
        val progressDialog = showProgressDialog(n(), getString(R.string.please_wait))
        ApiClient.createPlace(groupId, name, longitude, latitude, radius, address, object : JsonCallback {
            override fun onSuccess(obj: Any?) {
                // The cast only checks the outer type, because the type argument is erased.
                val response = obj as ResponseServer<ResponseCreatePlace>
                val (isServerError, isAuthFailed) = handleResponse(n()!!, response)
                if (isServerError) {
                    // Only an auth failure offers a retry; other server errors just close the
                    // progress dialog.
                    if (isAuthFailed) {
                        showNoInternetDialog(n()!!) {
                            // The retry sends the same arguments again and opens a new progress
                            // dialog.
                            createPlace(groupId, name, longitude, latitude, radius, address)
                        }
                    }
                } else {
                    (o() as MainActivity).addPlace(
                            response.data?.place!!, true)
                    hideKeyboard(w()?.findViewById<EditText>(Id.placeName))
                }
                // The dialog is dismissed on every path, including after the retry dialog is
                // shown.
                progressDialog.dismiss()
            }

            override fun onFailure(obj: Any?) {
                showNoInternetDialog(n()!!) {
                    createPlace(groupId, name, longitude, latitude, radius, address)
                }
                progressDialog.dismiss()
            }
        })
    }

    private fun updatePlace(placeId: String, name: String, longitude: String, latitude: String, radius: String, address: String) {
        val progressDialog = showProgressDialog(n(), getString(R.string.please_wait))

        ApiClient.editPlace(placeId, name, longitude, latitude, radius, address, object : JsonCallback {
            override fun onSuccess(obj: Any?) {
                val response = obj as ResponseServer<ResponseCreatePlace>
                val (isServerError, isAuthFailed) = handleResponse(n()!!, response)
                if (isServerError) {
                    if (isAuthFailed) {
                        showNoInternetDialog(n()!!) {
                            updatePlace(placeId, name, longitude, latitude, radius, address)
                        }
                    }
                } else {
                    // A successful edit leaves the screen, whereas a successful create stays and
                    // hands the place to the activity.
                    o().onBackPressed()
                    hideKeyboard(w()?.findViewById<EditText>(Id.placeName))
                }
                progressDialog.dismiss()
            }

            override fun onFailure(obj: Any?) {
                showNoInternetDialog(n()!!) {
                    updatePlace(placeId, name, longitude, latitude, radius, address)
                }
                progressDialog.dismiss()
            }
        })
    }

    override fun clearViews() {
        cache?.clear()
    }

    override fun j() {
        super.j()
        clearViews()
    }

    /**
     * The button only needs to close the dialog, which the dialog does by itself.
     */
    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {}
    }
}
