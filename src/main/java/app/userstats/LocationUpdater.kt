/*
 * Starts and stops location and activity-recognition updates that arrive as broadcasts to
 * WakeDetectedActivitiesIntentServiceReceiver. Each client is created on first use and kept in the
 * object for later calls. Requests and removals build their PendingIntent the same way, with
 * action.updatelocation or action.updatemode, so a removal matches the earlier request and the
 * receiver can tell the two kinds apart. The success and failure listeners are empty, so no
 * outcome is reported.
 */
package app.userstats

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import receivers.WakeDetectedActivitiesIntentServiceReceiver

object LocationUpdater
{
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var activityRecognitionClient: ActivityRecognitionClient? = null

    fun requestLocationUpdates(context: Context, timeIntervalMillis: Long, smallestDisplacement: Float)
    {
        val locationRequest = LocationRequest().apply {

            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

            setInterval(timeIntervalMillis)

            // Updates may arrive as often as every 30 seconds even with a longer interval, and up
            // to 30 seconds of fixes can be batched into one delivery.
            setFastestInterval(30000L)

            setSmallestDisplacement(smallestDisplacement)

            setMaxWaitTime(30000L)
        }

        fusedLocationClient = fusedLocationClient ?: FusedLocationProviderClient(context)

        val task = fusedLocationClient!!.requestLocationUpdates(locationRequest, getUpdatePendingIntent(context, "action.updatelocation"))

        task.addOnSuccessListener { }

        task.addOnFailureListener { }
    }

    fun removeLocationUpdates(context: Context)
    {
        fusedLocationClient = fusedLocationClient ?: FusedLocationProviderClient(context)

        val task = fusedLocationClient!!.removeLocationUpdates(getUpdatePendingIntent(context, "action.updatelocation"))

        task.addOnSuccessListener { }

        task.addOnFailureListener { }
    }

    fun requestActivityUpdates(context: Context)
    {
        activityRecognitionClient = activityRecognitionClient ?: ActivityRecognitionClient(context)

        // An interval of 0 asks for activity updates as fast as the service provides them.
        val task = activityRecognitionClient!!.requestActivityUpdates(0L, getUpdatePendingIntent(context, "action.updatemode"))

        task.addOnSuccessListener { }

        task.addOnFailureListener { }
    }

    fun removeActivityUpdates(context: Context)
    {
        // A new process has no client yet; one is made so that the registration made before is removed.
        activityRecognitionClient = activityRecognitionClient ?: ActivityRecognitionClient(context)

        val task = activityRecognitionClient?.removeActivityUpdates(getUpdatePendingIntent(context, "action.updatemode"))

        task?.addOnSuccessListener { }

        task?.addOnFailureListener { }
    }

    private fun getUpdatePendingIntent(context: Context, action: String): PendingIntent
    {
        val intent = Intent(context, WakeDetectedActivitiesIntentServiceReceiver::class.java)

        intent.action = action

        // Request code 101 is also used by AlarmHelper, but the differing actions keep these
        // PendingIntents distinct from the alarm's.
        return PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
