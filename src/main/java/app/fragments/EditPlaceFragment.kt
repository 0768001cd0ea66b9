/*
 * A detail screen for one saved place: it shows the place on a map and lists users with arrival
 * and leave push settings. The place comes in as JSON under the "place" argument and is parsed
 * once in onCreateView. Every later call uses that parsed place and its id. The adapter's
 * callbacks send delete and push-toggle actions to deletePlace and updateUserPush. Each server
 * call shows a progress dialog, checks the result with handleResponse and offers a no-internet
 * retry that repeats the call. The MapView gets its lifecycle forwarded by hand, and getMapAsync
 * leads to onMapReady, which positions the camera.
 */
package app.fragments

import adapters.PlaceUserActions
import adapters.PlaceUserAdapter
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper
import kotlinx.android.synthetic.main.fragment_edit_place.view.*
import app.model.Place
import app.model.PlaceVisit
import app.model.UserResponse
import app.model.ApiResponse
import app.model.User
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.handleResponse
import utilities.showProgressDialog

class EditPlaceFragment : BaseFragment(), View.OnClickListener, OnMapReadyCallback {

    /**
     * Set in onCreateView; later calls dereference its id with !!, so a place without an id
     * throws.
     */
    private var place: Place? = null
    private var adapter: PlaceUserAdapter? = null
    /**
     * Final zoom reached by the camera animation in moveCameraToPlace.
     */
    private val zoomLevel: Float = 15f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater?.inflate(R.layout.fragment_edit_place, container, false)!!
        // Throws if the arguments or the "place" entry are missing.
        place = Gson().fromJson(arguments!!.getString("place"), Place::class.java)
        adapter = PlaceUserAdapter(context!!, object : PlaceUserActions {
            override fun onDeletePlace() {
                deletePlace(place?.id!!)
            }

            override fun onArrivesChanged(user: User) {
                updateUserPush(place?.id!!, user, "arrive")
            }

            override fun onLeavesChanged(user: User) {
                updateUserPush(place?.id!!, user, "leave")
            }
        })
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(context, layoutManager.getOrientation())
        view.recyclerView.layoutManager = layoutManager
        view.recyclerView.addItemDecoration(dividerItemDecoration)
        view.recyclerView.adapter = adapter
        // Starts with an empty list so the RecyclerView has data before loadPlaceUsers returns.
        adapter?.setItems(ArrayList<User>())
        loadPlaceUsers(place?.id!!)
        // MapView needs onCreate with the saved state before getMapAsync; its other lifecycle
        // calls are forwarded below.
        view.mapView.onCreate(savedInstanceState)
        view.mapView.getMapAsync(this)
        view.back.setOnClickListener(this)
        view.edit.setOnClickListener(this)
        return view
    }

    /**
     * The view may be null here, so the map call is safe-called before delegating to super.
     */
    override fun onResume() {
        view?.mapView?.onResume()
        super.onResume()
    }

    override fun onDestroy() {
        view?.mapView?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        view?.mapView?.onPause()
        super.onPause()
    }

    override fun onClick(v: View?) {
        if (v == view?.back) {
            activity!!.onBackPressed()
        } else if (v == view?.edit) {
            (activity as MainActivity).showAddPlaceFragment(place)
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        moveCameraToPlace(googleMap)
    }

    // Jumps to the place at a wide zoom, animates in and marks the place.
    private fun moveCameraToPlace(googleMap: GoogleMap?) {
        googleMap?.getUiSettings()?.setMyLocationButtonEnabled(false)
        val placeLocation = LatLng(place?.latitude!!.toDouble(), place?.longitude!!.toDouble())
        // Starts zoomed out at level 3, then animates to zoomLevel 15 over 2000 ms with no
        // completion callback.
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLocation, 3f))
        googleMap?.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 2000, null)
        googleMap?.addMarker(
                MarkerOptions()
                        .position(placeLocation)
        )
    }

    private fun loadPlaceUsers(placeId: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        ApiClient.getPlaceUserPreferences(placeId, object : JsonCallback {
            override fun onSuccess(result: Any?) {
                val (failed, retry) = handleResponse(context!!, result as ApiResponse<PlaceVisit>)
                if (failed) {
                    if (retry) DialogHelper.showNoInternetDialog(context!!, true) { loadPlaceUsers(placeId) }
                } else {
                    // A response without a users list throws here.
                    adapter?.setItems((result.data as PlaceVisit?)?.users!!)
                    // The header shows only when users exist: 0 users gives GONE, 3 users gives
                    // VISIBLE.
                    if (adapter?.getItems()?.size == 0) view?.placeUsersLabel?.visibility = View.GONE else view?.placeUsersLabel?.visibility = View.VISIBLE
                }
                loadingDialog.dismiss()
            }

            override fun onFailure(result: Any?) {
                DialogHelper.showNoInternetDialog(context!!, true) { loadPlaceUsers(placeId) }
                loadingDialog.dismiss()
            }
        })
    }


    private fun deletePlace(placeId: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        ApiClient.deletePlace(placeId, object : JsonCallback {
            override fun onSuccess(result: Any?) {
                val (failed, retry) = handleResponse(context!!, result as ApiResponse<Any>)
                if (failed) {
                    if (retry) DialogHelper.showNoInternetDialog(context!!) { deletePlace(placeId) }
                } else {
                    // A successful delete leaves this screen, because the place no longer exists.
                    activity!!.onBackPressed()
                }
                loadingDialog.dismiss()
            }

            override fun onFailure(result: Any?) {
                DialogHelper.showNoInternetDialog(context!!) { deletePlace(placeId) }
                loadingDialog.dismiss()
            }
        })
    }

    private fun updateUserPush(placeId: String, user: User, status: String) {
        val loadingDialog = showProgressDialog(context!!, getString(R.string.please_wait))
        // status is "arrive" or "leave", depending on which adapter callback triggered the call.
        ApiClient.enableDisablePlaceUserPush(placeId, user.id!!, status, object : JsonCallback {
            override fun onSuccess(result: Any?) {
                val (failed, retry) = handleResponse(context!!, result as ApiResponse<UserResponse>)
                if (failed) {
                    if (retry) DialogHelper.showNoInternetDialog(context!!) { updateUserPush(placeId, user, status) }
                } else {
                    // Both flags are copied from the user the server returns rather than flipped
                    // locally. They change the same User object the adapter holds, so
                    // notifyDataSetChanged redraws the rows with the server's state.
                    user.isArrivalPushEnabled = (result.data as UserResponse?)?.user?.isArrivalPushEnabled!!
                    user.isLeavePushEnabled = (result.data as UserResponse?)?.user?.isLeavePushEnabled!!
                    adapter?.notifyDataSetChanged()
                }
                loadingDialog.dismiss()
            }

            override fun onFailure(result: Any?) {
                // A retry re-sends the same user and status.
                DialogHelper.showNoInternetDialog(context!!) { updateUserPush(placeId, user, status) }
                loadingDialog.dismiss()
            }
        })
    }
}
