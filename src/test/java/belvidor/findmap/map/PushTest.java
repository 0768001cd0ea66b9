/*
 * Tests MyFirebaseMessagingService by starting it with a JSON payload in its "message" extra and
 * then reading back what it left behind: posted notifications, "action.chatmessage" broadcasts,
 * the intent behind each notification tap, and a preference counter. setUp marks the user as
 * logged in before every test, and inForeground decides whether the app's only process looks
 * foreground or cached to the service. Each push builds and starts a new service instance, but
 * notifications and broadcasts build up across one test, so assertions read the total so far.
 */
package belvidor.findmap.map;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import belvidor.find_phone_friends.map.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import pushnotification.MyFirebaseMessagingService;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Push messages through MyFirebaseMessagingService: notification, chat broadcast, tap, foreground. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Logged in by default so pushes are handled; the logged-out test overwrites this flag
        // before it pushes.
        AppUtilsKt.putPreferenceTyped(ctx, "is_logged_in", true, JvmClassMappingKt.getKotlinClass(Boolean.class));
    }

    private void push(String aps) {
        // Wraps the given aps object, so "{\"alert\":\"x\"}" becomes {"aps":{"alert":"x"}} in the
        // "message" extra.
        Intent i = new Intent(ctx, MyFirebaseMessagingService.class).putExtra("message", "{\"aps\":" + aps + "}");
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 on a fresh service
        // each time.
        Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
    }

    private void inForeground(boolean foreground) {
        // A process entry for this package and pid, the one the service is expected to check.
        RunningAppProcessInfo p = new RunningAppProcessInfo(ctx.getPackageName(), android.os.Process.myPid(), null);
        // CACHED stands for "not in the foreground"; setProcesses replaces the whole list with
        // this one entry.
        p.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        ((ShadowActivityManager) Shadow.extract(ctx.getSystemService(Context.ACTIVITY_SERVICE))).setProcesses(List.of(p));
    }

    private ShadowNotificationManager notifications() {
        return Shadow.extract(ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<String> chatBroadcasts() {
        List<String> groups = new ArrayList<>();
        // Broadcasts with other actions are skipped; the group ids come back in the order they
        // were sent.
        for (Intent i : ((ShadowApplication) Shadow.extract(ctx)).getBroadcastIntents())
            if ("action.chatmessage".equals(i.getAction())) groups.add(i.getStringExtra("groupId"));
        return groups;
    }

    @Test
    public void chatPushOutsideTheAppNotifiesBroadcastsAndItsTapOpensTheChat() {
        inForeground(false);
        push("{\"alert\":\"Ann: see you at 6\",\"type\":\"text\",\"badge\":1,\"group_id\":\"42\"}");
        // Id 0 is the first notification posted in this test.
        Notification n = notifications().getNotification(0);
        assertEquals(ctx.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: see you at 6", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("02", n.getChannelId());
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel "02" has to exist with high importance once a chat push has been shown.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("02").getImportance());
        Intent tap = ((ShadowPendingIntent) Shadow.extract(n.contentIntent)).getSavedIntent();
        assertEquals(MasterActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("groupId"));
        assertEquals("text", tap.getStringExtra("from"));
        assertEquals(List.of("42"), chatBroadcasts());
        // Reads push_text as an Integer with default 0 and expects 1 after this single text push.
        assertEquals(1, AppUtilsKt.getPreferenceTyped(ctx, "push_text", JvmClassMappingKt.getKotlinClass(Integer.class), false, 0, 0));

        // An arrival push has no group_id.
        push("{\"alert\":\"Bob arrived at Home\",\"type\":\"arrival\"}");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Still one notification after 3 seconds of looper time, and id 0 now carries the
        // arrival's tap.
        assertEquals(1, notifications().size());
        tap = ((ShadowPendingIntent) Shadow.extract(notifications().getNotification(0).contentIntent)).getSavedIntent();
        // With no group the tap carries "-1" and no "from" extra.
        assertEquals("-1", tap.getStringExtra("groupId"));
        assertNull(tap.getStringExtra("from"));
        // Still just the chat push's "42": an arrival push sends no chat broadcast.
        assertEquals(List.of("42"), chatBroadcasts());
    }

    @Test
    public void eachOfTwoChatPushesOfAGroupOpensItsChatInANewTask() throws Exception {
        inForeground(false);
        push("{\"alert\":\"Ann: hi\",\"type\":\"text\",\"group_id\":\"42\"}");
        push("{\"alert\":\"Ann: where?\",\"type\":\"text\",\"group_id\":\"42\"}");
        // Both pushes of group 42 stay as separate notifications, ids 0 and 1.
        for (int id = 0; id < 2; id++) {
            notifications().getNotification(id).contentIntent.send();
            // getNextStartedActivity also removes the intent, so each pass reads the activity its
            // own tap started.
            Intent opened = ((ShadowApplication) Shadow.extract(ctx)).getNextStartedActivity();
            assertEquals("42", opened.getStringExtra("groupId"));
            // Exact equality, so any extra flag on the started intent fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
        }
    }

    @Test
    public void inTheForegroundTheNotificationHasNoTapAndGoesAfterTwoSeconds() {
        inForeground(true);
        push("{\"alert\":\"Ann: here\",\"type\":\"text\",\"group_id\":\"7\"}");
        push("{\"alert\":\"Ann: now\",\"type\":\"text\",\"group_id\":\"7\"}");
        // In the foreground both notifications are still posted, but without a content intent.
        assertEquals(2, notifications().size());
        assertNull(notifications().getNotification(1).contentIntent);
        assertEquals(List.of("7", "7"), chatBroadcasts());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After 1 second both are still shown; after the second idle (2 seconds in total) both are
        // gone.
        assertEquals(2, notifications().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, notifications().size());
    }

    @Test
    public void loggedOutNothingIsShownOrBroadcast() {
        AppUtilsKt.putPreferenceTyped(ctx, "is_logged_in", false, JvmClassMappingKt.getKotlinClass(Boolean.class));
        // inForeground is not called here, so the process list keeps Robolectric's default.
        push("{\"alert\":\"Ann: hi\",\"type\":\"text\",\"group_id\":\"42\"}");
        assertEquals(0, notifications().size());
        assertEquals(List.of(), chatBroadcasts());
    }
}
