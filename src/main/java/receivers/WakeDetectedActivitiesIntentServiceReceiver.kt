/*
 * Handles three kinds of broadcasts, each of which can start
 * SendLocationToServerInBackgroundService for a logged-in user. Activity recognition results are
 * mapped to a mode string and stored, and they start the service only when the mode changes.
 * "action.updatelocation" results have their locations appended as JSON to the stored
 * locations_list before the service starts. Any other intent starts the service only when its
 * "source" extra is "alarm".
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.widget.Toast
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationResult
import app.model.Coordinates
import org.json.JSONArray
import services.SendLocationToServerInBackgroundService
import utilities.getPreference
import utilities.putPreference

class WakeDetectedActivitiesIntentServiceReceiver : BroadcastReceiver() {
    private var handler: Handler? = null
    override fun onReceive(context: Context, intent: Intent) {
        // A new Handler is made on each call, bound to the receiving thread's looper, and is used
        // only to show the toasts.
        handler = Handler()
        if (ActivityRecognitionResult.hasResult(intent)) {
            val result = ActivityRecognitionResult.extractResult(intent)
            val detectedActivity = result.mostProbableActivity
            val lastActivity = getPreference(context, "current_activity_mode", false).toString()

            val currentActivity = toActivityMode(detectedActivity.type)

            // An empty mode (bicycle, tilting, unknown or unlisted types) leaves the stored mode
            // unchanged and starts nothing.
            if (!TextUtils.isEmpty(currentActivity)) {
                putPreference(context, "current_activity_mode", currentActivity)

                // Example: a stored "walking" and a detected IN_VEHICLE give "automotive", which
                // is stored and starts the service with cause "activity"; a second IN_VEHICLE
                // result then starts nothing.
                if (TextUtils.isEmpty(lastActivity) || lastActivity != currentActivity) {
                    startLocationService(context, "activity")
                }
            }

        } else if (intent.action == "action.updatelocation") {
            val locationResult = LocationResult.extractResult(intent)
            if (locationResult != null) {

                val locationsList = locationResult.locations

                if (locationsList.size > 0) {

                    var locationsArray = JSONArray()
                    val locations = getPreference(context, "locations_list").toString()
                    // New fixes are appended after any entries already saved, so the stored array
                    // accumulates across broadcasts.
                    if (!TextUtils.isEmpty(locations)) {
                        locationsArray = JSONArray(locations)
                    }

                    for (location in locationsList) {
                        val coordinates = Coordinates()
                        coordinates.bearing=location.bearing
                        coordinates.accuracy=location.accuracy
                        coordinates.speed=location.speed
                        coordinates.time=location.time
                        coordinates.latitude=location.latitude
                        coordinates.longitude=location.longitude
                        locationsArray.put(coordinates.toJson())
                    }

                    putPreference(context, "locations_list", locationsArray.toString())


                    startLocationService(context, "loc changed")

                }
                else
                {
                    // A location result with no locations only shows a toast and leaves the stored
                    // list as it is.
                    handler?.post(ToastRunnable(context, "no location"))
                }
            }

        } else {
            if (intent.hasExtra("source") && intent.getStringExtra("source") == "alarm") {
                startLocationService(context, "alarm")
            } else
                handler?.post(ToastRunnable(context, "no idea why this was called"))


        }
    }

    private fun startLocationService(context: Context, cause: String) {

        // Reads is_logged_in straight from the default shared preferences; when it is false or
        // absent, no service is started.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_logged_in", false)) {
            return
        }

        val intent = Intent(context, SendLocationToServerInBackgroundService::class.java)
        intent.action = "action.startForeground"
        intent.putExtra("cause", cause)


        // On Android 8.0 and later the service is started as a foreground service; if that call
        // throws, a plain startService is tried instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                context.startService(intent)
            }
        } else {
            context.startService(intent)
        }

    }

    inner class ToastRunnable(private val context: Context, private var text: String
    ) : Runnable {
        override fun run() {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Maps a DetectedActivity type to the mode string saved as current_activity_mode; ON_FOOT and
     * WALKING both give "walking", and types with no mode give an empty string.
     */
    fun toActivityMode(detectedActivity: Int): String {
        when (detectedActivity) {
            DetectedActivity.IN_VEHICLE -> return "automotive"
            DetectedActivity.ON_BICYCLE -> return ""
            DetectedActivity.ON_FOOT -> return "walking"
            DetectedActivity.STILL -> return "stationary"
            DetectedActivity.UNKNOWN -> return ""
            DetectedActivity.TILTING -> return ""
            DetectedActivity.WALKING -> return "walking"
            DetectedActivity.RUNNING -> return "running"
            else -> return ""
        }

    }
}
