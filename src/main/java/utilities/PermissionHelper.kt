package utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Asks for runtime permissions on behalf of a fragment. The hosting activity forwards its
 * onRequestPermissionsResult here, and the outcome reaches the fragment through the callback.
 */
class PermissionHelper(private val context: Context?, private val callback: PermissionCallback) {

    interface PermissionCallback {
        fun onPermissionGranted(requestCode: Int)
        // Denied, but the system may still ask again.
        fun onPermissionDenied(requestCode: Int, perms: ArrayList<String>)
        // Denied with "never ask again": the system no longer shows its dialog.
        fun onPermissionNeverAsk(requestCode: Int)
        // The explanation shown before asking again was declined.
        fun onPermissionRationale(requestCode: Int)
    }

    /**
     * Grants that are already held are reported at once. When the user has refused before, the
     * rationale text is shown first and the system dialog follows only on OK.
     */
    fun requestPermissions(permissions: ArrayList<String>, rationaleText: String, requestCode: Int) {
        val activity = context as Activity
        val missing = permissions.filter { !hasPermission(activity, it) }.toTypedArray()
        if (missing.isEmpty()) {
            callback.onPermissionGranted(requestCode)
        } else if (missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity).setMessage(rationaleText)
                .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, missing, requestCode) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onPermissionRationale(requestCode) }
                .show()
        } else {
            ActivityCompat.requestPermissions(activity, missing, requestCode)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val denied = ArrayList<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED) denied.add(permission)
        }
        // An empty result means the request was interrupted, which counts as a denial.
        if (grantResults.isNotEmpty() && denied.isEmpty()) {
            callback.onPermissionGranted(requestCode)
        } else if (denied.isEmpty() || denied.any { ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, it) }) {
            callback.onPermissionDenied(requestCode, denied)
        } else {
            callback.onPermissionNeverAsk(requestCode)
        }
    }

    companion object {
        @JvmStatic
        fun hasPermission(context: Context?, permission: String): Boolean {
            return context != null &&
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
