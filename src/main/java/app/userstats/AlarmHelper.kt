/*
 * Schedules and cancels one exact wake-up alarm that broadcasts to
 * WakeDetectedActivitiesIntentServiceReceiver, and reads the device location mode. scheduleAlarm
 * cancels first and then registers the new alarm. Both methods use request code 101 and the same
 * receiver intent, so they refer to one PendingIntent.
 */
package app.userstats

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import receivers.WakeDetectedActivitiesIntentServiceReceiver

object AlarmHelper {
fun scheduleAlarm(context: Context, timeMillis: Long)
{
    cancelAlarm(context)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val intent = Intent(context, WakeDetectedActivitiesIntentServiceReceiver::class.java)

    intent.putExtra("source", "alarm")

    val pendingIntent = PendingIntent.getBroadcast(context, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT)

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        // setExactAndAllowWhileIdle lets the alarm fire during Doze on API 23 and later.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent)
    else
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent)
}

fun cancelAlarm(context: Context)
{
    // Extras play no part in PendingIntent matching, so this intent still matches the scheduled
    // one even though it lacks the source extra.
    val pendingIntent = PendingIntent.getBroadcast(context, 101, Intent(context, WakeDetectedActivitiesIntentServiceReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    alarmManager.cancel(pendingIntent)
}

fun getLocationMode(context: Context): Int
{
    return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
}
}
