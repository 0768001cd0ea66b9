/*
 * Explains why location is needed and asks for fine and coarse location through a PermissionHelper
 * that onCreateView hands to the hosting LoginActivity. Proceed either requests the permission or,
 * when the user picks not to allow, shows a dialog whose Enable button asks again or, after a
 * refusal for good, opens the app's system settings. Granting starts MainActivity and finishes the
 * login activity, and Exit in the dialog finishes it too. The host must be a LoginActivity, since
 * both the registration and the request cast the activity to it.
 */
package app.fragments

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import belvidor.findmap.map.MainActivity
import belvidor.resources.Resources2
import utilities.PermissionHelper

class LocationPermissionFragment : BaseFragment(), View.OnClickListener {
    // Set once the system refuses for good ("never ask again"): Enable then opens the app's settings.
    private var neverAsk = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater?.inflate(R.layout.fragment_location_permission, container, false)!!
        (activity as LoginActivity).setPermissionListener(PermissionHelper(context, object : PermissionHelper.PermissionCallback {
            override fun onPermissionGranted(requestCode: Int) {
                // Calling finish() after starting MainActivity removes the login activity, so Back
                // from the map does not return here.
                val intent = Intent(requireContext(), MainActivity::class.java)
                startActivity(intent)
                activity!!.finish()
            }

            // Denial, "never ask" and rationale all lead to the same dialog. Exit is the only way
            // out of it besides granting (in the app's settings after "never ask").
            override fun onPermissionDenied(requestCode: Int, perms: ArrayList<String>) {
                showRationaleDialog()
            }

            override fun onPermissionNeverAsk(requestCode: Int) {
                // This flag is never reset, so every later Enable goes to the settings screen
                // instead of asking again.
                neverAsk = true
                showRationaleDialog()
            }

            override fun onPermissionRationale(requestCode: Int) {
                showRationaleDialog()
            }
        }))
        layout.findViewById<ImageView>(Resources2.Id.back).setOnClickListener(this)
        layout.findViewById<Button>(Resources2.Id.proceed).setOnClickListener(this)
        return layout
    }

    override fun onClick(v: View?) {
        when (v) {
            view?.findViewById<ImageView>(Resources2.Id.back) -> activity!!.onBackPressed()
            view?.findViewById<Button>(Resources2.Id.proceed) -> {
                // When no button is checked the id is -1, which matches neither branch, so Proceed
                // then does nothing.
                when (view?.findViewById<RadioGroup>(Resources2.Id.radioGroup)?.checkedRadioButtonId) {
                    R.id.alwaysAllow -> {
                        requestLocationPermission()
                    }
                    R.id.dontAllow -> {
                        showRationaleDialog()
                    }
                }
            }
        }
    }

    private fun showRationaleDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.you_have_to_enable_the_locations_perission_in_order_to_use_this_application))
            .setPositiveButton(getString(R.string.enable), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    // The settings intent targets this app's own page through a "package" URI
                    // built from its package name.
                    if (neverAsk) startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", requireContext().packageName, null)))
                    else requestLocationPermission()
                    // The radio group is switched to always allow so its state matches the choice
                    // just made in the dialog.
                    view?.findViewById<RadioGroup>(Resources2.Id.radioGroup)
                        ?.check(R.id.alwaysAllow)
                }
            })
            .setNegativeButton(getString(R.string.exit), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                    activity!!.finish()
                }
            })
            .create()
            .show()
    }

    private fun requestLocationPermission() {
        // Fine and coarse are requested together, as the screens check coarse. The callbacks ignore the request code.
        val perms = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        (activity as LoginActivity).getPermissionListener()?.requestPermissions(
            perms,
            getString(R.string.the_application_needs_to_access_your_location),
            // request code
            1
        )
    }
}
