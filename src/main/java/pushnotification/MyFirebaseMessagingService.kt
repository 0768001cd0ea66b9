/*
 * Turns incoming push data messages into a broadcast and a system notification, but only while the
 * stored is_logged_in flag is true. Text messages are also broadcast as "action.chatmessage" with
 * their group id. Notification ids come from a per-type counter kept in preferences. While the app
 * is in the foreground, a notification gets no tap action and is cancelled again after
 * delayMillis.
 */
package pushnotification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import belvidor.find_phone_friends.map.R
import org.json.JSONObject
import belvidor.findmap.map.appContext
import belvidor.findmap.map.MasterActivity
import tasks.ForegroundCheckTask
import utilities.getPreferenceTyped
import utilities.putPreferenceTyped

class MyFirebaseMessagingService : FirebaseMessagingService() {

  private  val handler = Handler()
  private  val delayMillis: Long = 2000


    override fun onMessageReceived(message: RemoteMessage?) {

        val pushJSON = JSONObject(message?.data)
        // The "message" value is itself a JSON string, so it is parsed a second time to reach the
        // "aps" object.
        val msg = JSONObject(pushJSON.optString("message"))
        val aps = msg.optJSONObject("aps")
        val context: Context = appContext!!
        val is_logged_in = context.getPreferenceTyped("is_logged_in", Boolean::class) as Boolean
if (is_logged_in){

        val alert = aps.optString("alert")
        val type = aps.optString("type")
        val badge = aps.optInt("badge")
        val groupId: String
        // A missing group_id becomes "-1", which still goes into the broadcast, the intent extra
        // and the request code.
        if (aps.has("group_id"))
            groupId = aps.optString("group_id")
        else
            groupId = "-1"
        if (type == "text") {
            val broadcast = Intent("action.chatmessage")
            broadcast.putExtra("groupId", groupId)
            sendBroadcast(broadcast)
        }
        showNotification(applicationContext, alert, type, groupId)
    }

    }



    private fun showNotification(context: Context, message: String, type: String, group_id: String) {
        // The counter is stored per type, for example under "push_text"; its current value becomes
        // the id of the notification about to be posted.
        var numMessages = context.getPreferenceTyped("push_$type", Int::class) as Int

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
       // get() blocks this thread until the task reports whether the app is in the foreground.
       val isForeground = ForegroundCheckTask().execute(applicationContext).get()
        val importance = NotificationManager.IMPORTANCE_HIGH //Set the importance level

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("02", "My Notifications", importance)

            notificationManager.createNotificationChannel(notificationChannel)
        }
        val intent: Intent
        intent = Intent(this, MasterActivity::class.java)
        if (type == "text") {
            intent.putExtra("from", "text")
        }
        intent.putExtra("groupId", group_id)

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The request code is the hash of type plus group id, so each type/group pair has its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on repeat messages.
        val pendingIntent = PendingIntent.getActivity(
                this, (type + group_id).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, "02")


        builder.setAutoCancel(true)
                .setColor(Color.WHITE)

                .setWhen(System.currentTimeMillis())
                .setSmallIcon(belvidor.find_phone_friends.map.R.mipmap.ic_launcher)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
        // Tapping opens MasterActivity only for notifications posted while the app is in the
        // background.
        if (!isForeground)
            builder.setContentIntent(pendingIntent)
        val notificationId = numMessages
        notificationManager.notify(notificationId, builder.build())
        context.putPreferenceTyped("push_$type", ++numMessages, Int::class)
        if (isForeground) {
            // while the app is in the foreground, the shown notification is removed again after a delay
            handler.postDelayed(Runnable {
                // Example: a stored counter of 4 gives id 4 and stores 5; the local variable then
                // holds 5, so decrementing it back to 4 cancels exactly the notification just
                // shown.
                numMessages--
                notificationManager.cancel(numMessages)
            }, delayMillis)
        }
    }
}
