/*
 * After boot, and only for a logged-in user, restarts location and activity updates and the
 * step-count subscription, then schedules an alarm three seconds ahead; the update intervals are
 * read from stored preferences.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.userstats.AlarmHelper
import app.userstats.FitnessHelper
import app.userstats.LocationUpdater
import app.userstats.LogHelper
import utilities.getPreference
import utilities.getPreferenceTyped

class AutoStartBackgroundApplicationServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            if (context.getPreferenceTyped("is_logged_in", Boolean::class, false) as Boolean) {
                // An empty stored interval defaults to 15 * 60 seconds; the request below
                // multiplies it by 1000, so the default becomes 900000 ms.
                val autoUpdateTime = getPreference(context, "auto_update_time").toString().ifEmpty { 15 * 60L }
                val currentActivityMode = getPreference(context, "current_activity_mode") as String?
                val autoUpdateDistance = if (currentActivityMode != null && currentActivityMode == "walking")
                    getPreference(context, "auto_update_distance_walking").toString().ifEmpty { "100" }
                else
                    getPreference(context, "auto_update_distance_driving").toString().ifEmpty { "100" }
                LocationUpdater.requestLocationUpdates(context, autoUpdateTime.toString().toLong() * 1000, autoUpdateDistance.toString().toFloat())
                LocationUpdater.requestActivityUpdates(context)

                FitnessHelper.subscribeToStepCount(context)
                val threeSec = 3000L

                val log = String.format("%s - %d", "AutoStartBackgroundApplicationServiceReceiver", System.currentTimeMillis() + threeSec)
                LogHelper.logMessage(log)
                AlarmHelper.scheduleAlarm(context, System.currentTimeMillis() + threeSec)

            }
        }
    }
}
