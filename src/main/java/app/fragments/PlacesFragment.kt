/*
 * Shows a group's places as a paged list and opens a place's details when it is picked. The list
 * is filled from the API one page at a time. onCreateView resets the paging state and requests the
 * first page, and each later page is requested when scrolling stops at the end of the list. Two
 * flags, loading and lastPlaceId, are shared by the scroll listener and the request callbacks.
 * They keep two requests from running at once and stop paging once the server reports no next
 * page.
 */
package app.fragments

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import adapters.PlaceActions
import adapters.PlaceAdapter
import app.userstats.DialogHelper
import connection.ApiClient
import connection.JsonCallback
import kotlinx.android.synthetic.main.fragment_places.view.*
import app.model.Place
import app.model.PlacePage
import app.model.ApiResponse
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import utilities.handleResponse

internal class PlacesFragment : BaseFragment(), View.OnClickListener {

    private var adapter: PlaceAdapter? = null
    /**
     * Set while a request is in flight so the scroll listener does not start a second one.
     */
    private var loading: Boolean = false
    /**
     * Paging cursor sent to the API: "0" asks for the first page, and "-1" means the last page has
     * been loaded.
     */
    private var lastPlaceId = "0"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val subView = inflater?.inflate(R.layout.fragment_places, container, false)!!

        val groupId = arguments!!.getString("selectedGroupId")

        adapter = PlaceAdapter(context!!, object : PlaceActions {
            override fun onPlaceSelected(place: Place) {
                (activity as MainActivity).showPlaceDetails(place)
            }
        })

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val decorator = DividerItemDecoration(context, layoutManager.getOrientation())

        //add line separate items
        subView.recyclerView.layoutManager = layoutManager
        subView.recyclerView.addItemDecoration(decorator)

        //set recycler adapter
        subView.recyclerView.adapter = adapter

        //check if current item selected is last in list (for pagination)
        subView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                // Ignores scroll events while a page is loading or after the final page has
                // arrived.
                if (loading || lastPlaceId == "-1") return
                //items visible
                val items = layoutManager.findLastVisibleItemPosition()

                //total items
                if (adapter is PlaceAdapter) {
                    val total = (adapter as PlaceAdapter).getItems().size
                    // Loads more only when the last visible position equals the item count. For
                    // example, with 20 places, position 20 triggers a load, while position 19 (the
                    // last place) does not.
                    if (items == total) loadPlaces(groupId)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }
        })

        // Clears the list and resets the cursor so each new view starts again from the first page.
        adapter?.setItems(arrayListOf(), true)
        lastPlaceId = "0"

        loadPlaces(groupId)

        //set listeners
        subView.back.setOnClickListener(this)
        subView.add.setOnClickListener(this)

        return subView
    }

    override fun onClick(v: View?) {

        when (v) {
            // Clicks are matched by reference against the current view's back and add buttons.
            view?.back -> activity!!.onBackPressed()
            view?.add -> (activity as MainActivity).showAddPlace()
        }
    }

    private fun loadPlaces(groupId: String) {

        loading = true

        ApiClient.getGroupPlaces(groupId, lastPlaceId, object : JsonCallback {
            override fun onSuccess(data: Any?) {

                val response = data as ApiResponse<PlacePage>
                // handleResponse returns a failed flag and a no-internet flag. Only the
                // no-internet case offers a retry; other failures fall through to the empty-view
                // update.
                val (failed, noInternet) = handleResponse(context, response)

                if (failed) {

                    if (noInternet) {

                        DialogHelper.showNoInternetDialog(context, true) {
                            loadPlaces(groupId)
                        }
                    }

                } else {

                    val info=response.data
                    // Throws if the response has no data.
                    val hasNext=info?.hasNext!!

                    val items = adapter?.getItems()
                    // New places are added to the adapter's existing list, so pages build up in
                    // order.
                    items?.addAll(info?.places as MutableList<Place>)

                    adapter?.setItems(items as MutableList<Place?>, hasNext)
                    // When hasNext is true, the server's nextPage becomes the cursor for the next
                    // request; otherwise "-1" ends paging.
                    lastPlaceId = if (hasNext) info?.nextPage!! else "-1"
                }

                // Runs on both success and failure so the no-places layout matches what the list
                // now holds before loading is cleared.
                updateEmptyView()
                loading = false
            }

            override fun onFailure(data: Any?) {

                // The dialog's retry repeats the same request with the current cursor.
                DialogHelper.showNoInternetDialog(context, true) {

                    loadPlaces(groupId)
                }

                updateEmptyView()
                loading = false
            }
        })
    }

    private fun updateEmptyView() {

        // The no-places layout shows only when the list is known to be empty; a null adapter gives
        // null here, which hides it.
        if (adapter?.getItems()?.size == 0) {

            view?.noPlacesLayout?.visibility = View.VISIBLE

        } else {

            view?.noPlacesLayout?.visibility = View.GONE
        }
    }
}
