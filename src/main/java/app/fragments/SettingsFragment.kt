/*
 * Shows the stored user's name, phone number and profile picture, and routes taps on the screen's
 * rows. The details come from the JSON saved under the "user" preference, which Gson parses into a
 * User. Back runs the activity's back handling, and profile and groups ask the host MainActivity
 * to switch fragments. About fetches app info from ApiClient and opens WebviewActivity with the
 * returned HTML. A failed or offline request shows a dialog whose retry runs the same fetch again.
 */
package app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import connection.ApiClient
import connection.JsonCallback
import app.userstats.DialogHelper.showNoInternetDialog
import app.model.AboutResponse
import app.model.ApiResponse
import app.model.User
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.MainActivity
import belvidor.findmap.map.WebviewActivity
import belvidor.resources.Resources2.Id
import utilities.getPreference
import utilities.handleResponse
import utilities.showProgressDialog

class SettingsFragment : BaseFragment(), View.OnClickListener {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater?.inflate(R.layout.fragment_settings, container, false)!!
        //Loading stored user details
        val json = context.getPreference("user") as String?
        val user = Gson().fromJson(json, User::class.java)
        val fullname = rootView.findViewById<TextView>(Id.fullname)
        fullname.text = (user.fullname ?: "")

        val phoneNumber = rootView.findViewById<TextView>(Id.phoneNumber)
        phoneNumber.text = (user.mobileNumber ?: "")

        // Glide decodes the picture as a bitmap scaled to 300 by 300 and center-cropped, and shows
        // the placeholder until the load finishes.
        val glide = Glide.with(context)
        glide.load(user.profilePic).asBitmap().override(300,300).centerCrop().placeholder(R.drawable.ic_profilepic_placeholder)
            .into(rootView.findViewById<RoundedImageView>(Id.profilePicture))

        // All four views share this fragment as their listener, and onClick tells them apart by
        // looking each one up again and comparing it with the clicked view.
        rootView.findViewById<ImageView>(Id.back).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(Id.profile).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(Id.groups).setOnClickListener(this)
        rootView.findViewById<RelativeLayout>(Id.about).setOnClickListener(this)
        return rootView
    }

    /**
     * A view that matches none of the four branches does nothing. The profile and groups branches
     * cast the activity, so this fragment must be hosted by MainActivity.
     */
    override fun onClick(view: View?) {
        when (view) {
            getView()?.findViewById<ImageView>(Id.back) -> {
                getActivity()!!.onBackPressed()
            }
            getView()?.findViewById<RelativeLayout>(Id.profile) -> {
                (getActivity() as MainActivity).showProfileFragment()

            }
            getView()?.findViewById<RelativeLayout>(Id.groups) -> {
                (getActivity() as MainActivity).showMyGroupsFragment()

            }
            getView()?.findViewById<RelativeLayout>(Id.about) -> {
                loadAboutPage()
            }
        }

    }

    /**
     * The progress dialog opens before the request, and both callbacks dismiss it after showing
     * any follow-up dialog or starting the web view.
     */
    private fun loadAboutPage() {
        val progressDialog = showProgressDialog(
            context!!, getString(R.string.please_wait)
        )
        ApiClient.getAppInfo(object : JsonCallback {
            override fun onSuccess(responseObject: Any?) {
                val response = responseObject as ApiResponse<AboutResponse>
                // handleResponse returns a pair whose first value marks an error and whose second
                // marks a connectivity problem. An error without the second flag only closes the
                // progress dialog.
                val pair = handleResponse(context, response)
                val hasError = pair.first
                if (hasError) {
                    val noInternet = pair.second
                    if (noInternet) {
                        showNoInternetDialog(context) {
                            loadAboutPage()
                        }

                    }
                } else {
                    // The about HTML goes in the "html" extra; if data or about is null, the extra
                    // is null.
                    val intent = Intent(context, WebviewActivity::class.java)
                    intent.putExtra("html",response.data?.about?.html)
                    startActivity(intent)
                }
                progressDialog.dismiss()
            }

            override fun onFailure(responseObject: Any?) {
                showNoInternetDialog(context) {
                    loadAboutPage()
                }
                progressDialog.dismiss()
            }


        });
    }


    private var viewCache: HashMap<Any, Any>? = null

    override fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
