/*
 * Runs the app's background work under Robolectric against the test server: boot handling,
 * location updates, activity detection, the upload service, alarms and step counting. Each test
 * signs in through TestServer and drives the device through shadows, by simulating GPS readings,
 * sending broadcasts and firing scheduled alarms. It then runs the upload service's start command
 * directly and checks stored preferences, queued service starts and what the server reports. setUp
 * resets static location clients, the Google account and the battery level so that no test
 * inherits another's state.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import app.model.*;
import app.userstats.*;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.*;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import connection.ApiClient;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import receivers.WakeDetectedActivitiesIntentServiceReceiver;
import services.SendLocationToServerInBackgroundService;
import utilities.AppUtilsKt;

import static kotlin.jvm.JvmClassMappingKt.getKotlinClass;
import static org.junit.Assert.*;

/** Location updates, activity mode, upload, alarm, boot and step count, as they run in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestServer.get();
        ctx = RuntimeEnvironment.getApplication();
        ((ShadowApplication) Shadow.extract(ctx)).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Each name must match a static field on LocationUpdater, or getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        for (String f : new String[]{"fusedLocationClient", "activityRecognitionClient"}) { // clients of an earlier test's app
            java.lang.reflect.Field field = LocationUpdater.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        GoogleSignIn.setLastSignedInAccount(null);
        // This sticky level is what the first upload reports as the battery percentage, which is
        // why "64" is asserted later.
        battery(64);
    }

    private String pref(String key) {
        return (String) AppUtilsKt.getPreference(ctx, key, false);
    }

    private Object typed(String key, Class<?> type) {
        // getKotlinClass turns the Java class into the KClass the Kotlin helper expects; the tests
        // treat a Long read as -1L once the value has been cleared.
        return AppUtilsKt.getPreferenceTyped(ctx, key, getKotlinClass(type), false, 0, -1L);
    }

    private void login(boolean in) {
        AppUtilsKt.putPreferenceTyped(ctx, "is_logged_in", in, getKotlinClass(Boolean.class));
    }

    /** The latitude of the i-th record kept under key. */
    private String lat(String key, int i) throws Exception {
        // An empty preference, which is how a list reads after a successful upload, makes new
        // JSONArray throw instead of returning nothing.
        return new JSONArray(pref(key)).getJSONObject(i).getString("latitude");
    }

    private void battery(int level) {
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED receives this level
        // immediately, as a real battery broadcast would.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private ShadowLocationManager gps() {
        return Shadow.extract(ctx.getSystemService(Context.LOCATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return Shadow.extract(ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** A GPS fix as the device measures it, handed to the registered location request. */
    private void fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Accuracy 8 and bearing 270 are the values the boot test expects to find in the stored
        // record.
        l.setAccuracy(8f);
        l.setBearing(270f);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(l);
        // Idling 11 seconds of looper time passes the 10 000 ms interval that several tests
        // request, so the reading is delivered before the helper returns.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
    }

    private void detect(int type) {
        ctx.sendBroadcast(new Intent(ctx, WakeDetectedActivitiesIntentServiceReceiver.class).setAction("action.updatemode")
                .putExtra("result", new ActivityRecognitionResult(new DetectedActivity(type, 90), System.currentTimeMillis(), 0)));
        ShadowLooper.idleMainLooper();
    }

    /** The service starts asked for since the last call: the cause, or "stop". */
    private List<String> starts() {
        ShadowApplication app = Shadow.extract(ctx);
        List<String> out = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so one call drains the queue and a
        // second call sees only newer starts; an intent without a cause extra adds null.
        for (Intent i; (i = app.getNextStartedService()) != null; )
            out.add("action.stopforeground".equals(i.getAction()) ? "stop" : i.getStringExtra("cause"));
        return out;
    }

    /** A created service; running the returned start lets no callback in. */
    private Runnable service(String cause) {
        Intent i = new Intent(ctx, SendLocationToServerInBackgroundService.class).setAction("action.startForeground").putExtra("cause", cause);
        // The service is created as soon as this helper is called, not when the Runnable runs, so
        // two services can exist before either one handles its start.
        SendLocationToServerInBackgroundService s = Robolectric.buildService(SendLocationToServerInBackgroundService.class, i).create().get();
        // Flags 0 and startId 1 are passed on every run.
        return () -> s.onStartCommand(i, 0, 1);
    }

    private void awaitStop() {
        List<String> seen = new ArrayList<>();
        // The results are accumulated because each poll drains the queue, so a "stop" seen in an
        // earlier poll would otherwise be lost.
        TestServer.until(() -> { seen.addAll(starts()); return seen.contains("stop"); });
    }

    private void awaitLogUpload() {
        TestServer.until(() -> (Long) typed("upload_log_file_started_time", Long.class) == -1L);
    }

    private String signInWithGroup(String number) {
        TestServer.signIn(number, "Rider");
        // The group's chat identifier is "c_" plus the phone number, for example "c_+14155565001".
        return ((Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Trips", "c_" + number, true, cb)).getData()).getId();
    }

    private User member(String groupId) {
        // Index 0 is the signed-in user, who is the only member of a group created by
        // signInWithGroup.
        return ((UserList) TestServer.call(cb -> ApiClient.INSTANCE.getGroupUsers(groupId, cb)).getData()).getUsers().get(0);
    }

    private TripFeed newestTrip(String groupId) {
        FeedPage page = (FeedPage) TestServer.call(cb -> ApiClient.INSTANCE.getFeed(groupId, null, "0", null, cb)).getData();
        for (FeedItem f : page.getFeeds()) if (f.getFeedTrip() != null) return f.getFeedTrip();
        return null;
    }

    /** The newest trip of the group's feed once it holds n points; lats gets their latitudes. */
    private TripFeed trip(String groupId, int n, List<String> lats) throws InterruptedException {
        // At most 300 polls with a 20 ms sleep between them, which is roughly six seconds, before
        // the AssertionError is thrown.
        for (int i = 0; i < 300; i++) {
            TripFeed trip = newestTrip(groupId);
            if (trip != null) {
                PointList pl = (PointList) TestServer.call(cb -> ApiClient.INSTANCE.getTripPoints(trip.getTripId(), cb)).getData();
                if (pl.getPoints().size() >= n) {
                    for (GeoPoint p : pl.getPoints()) lats.add(p.getLatitude());
                    // The trip is fetched again after its points have arrived, so fields such as
                    // steps and top speed come from the finished upload; lats is appended to,
                    // never cleared.
                    return newestTrip(groupId);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no trip of " + n + " points");
    }

    /** The alarm the app set to fire between from and to (ms). */
    private ShadowAlarmManager.ScheduledAlarm alarmBetween(long from, long to) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (a.getTriggerAtMs() >= from && a.getTriggerAtMs() <= to) return a;
        throw new AssertionError("no alarm in [" + from + ", " + to + "]");
    }

    @Test
    public void bootStartsUpdatesAndAMeasuredFixReachesTheServer() throws Exception {
        String group = signInWithGroup("+14155565001");
        // No activity mode is stored here, yet the boot request uses this driving distance of 250.
        AppUtilsKt.putPreference(ctx, "auto_update_distance_driving", "250");
        long t = System.currentTimeMillis();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(250f, gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        // The window runs from 3 s after the time before boot to 3 s after the time after boot,
        // which brackets whenever the receiver scheduled its alarm.
        ShadowAlarmManager.ScheduledAlarm boot = alarmBetween(t + 3000, System.currentTimeMillis() + 3000);
        assertEquals("alarm", ((ShadowPendingIntent) Shadow.extract(boot.operation)).getSavedIntent().getStringExtra("source"));

        fix(52.52, 13.405, 0f);
        JSONObject stored = new JSONObject(new JSONArray(pref("locations_list")).getString(0));
        assertEquals(52.52, stored.getDouble("latitude"), 0);
        assertEquals(8.0, stored.getDouble("accuracy"), 0);
        assertEquals(270.0, stored.getDouble("bearing"), 0);
        // One location reading produces exactly one service start, with the cause "loc changed".
        assertEquals(List.of("loc changed"), starts());

        t = System.currentTimeMillis();
        service("loc changed").run();
        awaitStop();
        // After the upload the next alarm is 900 000 ms, or 15 minutes, out.
        alarmBetween(t + 900_000, System.currentTimeMillis() + 900_000);
        User me = member(group);
        assertEquals("52.52", me.getLatitude());
        assertEquals("13.405", me.getLongitude());
        assertEquals("64", me.getBatteryPercentage());
        // A successful upload leaves the stored location list as an empty string.
        assertEquals("", pref("locations_list"));
    }

    @Test
    public void bootDoesNothingLoggedOutAndFallsBackToDefaultsWithoutSettings() throws Exception {
        GoogleSignInAccount account = new GoogleSignInAccount("boot@example.com"); // Fit granted before the reboot
        GoogleSignIn.setLastSignedInAccount(account);
        // Fit permission for both step types is recorded for the account before the boot
        // broadcasts are sent.
        GoogleSignIn.requestPermissions(null, 4001, account, FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, 0).addDataType(DataType.TYPE_STEP_COUNT_DELTA, 0).build());
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // While logged out, boot sets no location request, no alarm and no step-count
        // subscription.
        assertTrue(gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(subscriptions(account).isEmpty());

        login(true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(100f, gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        // With no settings stored, boot falls back to 100 m and 900 000 ms.
        assertEquals(900_000, gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertNotNull(alarms().peekNextScheduledAlarm());
        // Only the cumulative step type is subscribed, although the delta type was also granted.
        assertEquals(Set.of(DataType.TYPE_STEP_COUNT_CUMULATIVE), subscriptions(account));

        AppUtilsKt.putPreference(ctx, "current_activity_mode", "walking");
        AppUtilsKt.putPreference(ctx, "auto_update_distance_walking", "30");
        AppUtilsKt.putPreference(ctx, "auto_update_time", "60");
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(30f, gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        // An auto_update_time of "60" is read as seconds: 60 × 1000 gives the 60 000 ms interval
        // asserted here.
        assertEquals(60_000, gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void activityModeIsStoredAndStartsTheServiceOnlyWhenItChanges() {
        login(true);
        int[] types = {DetectedActivity.IN_VEHICLE, DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
                DetectedActivity.ON_FOOT, DetectedActivity.WALKING, DetectedActivity.STILL, DetectedActivity.RUNNING};
        String[] modes = {"automotive", "automotive", "automotive", "walking", "walking", "stationary", "running"};
        // A service start happens only when the mapped mode changes: the second IN_VEHICLE and
        // ON_BICYCLE both map to automotive, so neither starts the service, and the same holds for
        // WALKING after ON_FOOT.
        String[] started = {"activity", null, null, "activity", null, "activity", "activity"};
        for (int i = 0; i < types.length; i++) {
            detect(types[i]);
            assertEquals(modes[i], pref("current_activity_mode"));
            assertEquals(started[i] == null ? List.of() : List.of(started[i]), starts());
        }
        login(false);
        // Once logged out, the mode is still stored, but no service start follows.
        detect(DetectedActivity.IN_VEHICLE);
        assertEquals("automotive", pref("current_activity_mode"));
        assertEquals(List.of(), starts());
    }

    @Test
    public void failedUploadIsLoggedAndGoesUpAsAGzipLogOnceAtATime() throws Exception {
        TestServer.signIn("+14155565003", "Rider");
        LocationUpdater.INSTANCE.requestLocationUpdates(ctx, 10_000, 100f);
        AppUtilsKt.putPreference(ctx, "current_activity_mode", "automotive");
        // TestServer.down() returns the Runnable that brings the server back up.
        Runnable up = TestServer.down();
        fix(40.7128, -74.0060, 10f);
        service("loc changed").run();
        // The failed upload leaves its record in user_stats_log, which starts out empty.
        TestServer.until(() -> !pref("user_stats_log").isEmpty());
        assertEquals("40.7128", lat("user_stats_log", 0));
        up.run();
        String group = ((Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Trips", "c_5003", true, cb)).getData()).getId();

        fix(40.7200, -74.0000, 10f);
        fix(40.7300, -73.9900, 10f);
        assertEquals(2, new JSONArray(pref("locations_list")).length());
        Runnable loc = service("loc changed"), alarm = service("alarm");
        loc.run(); // both fixes go up with the logged record
        alarm.run(); // the log upload has not answered yet: this record waits
        // The alarm's record holds the latest reading, 40.73, and waits in queued_data.
        assertEquals("40.73", lat("queued_data", 0));
        awaitLogUpload();
        assertEquals("40.73", lat("user_stats_log", 0));
        assertEquals("", pref("queued_data"));
        // After the log upload finishes, the queued record has moved into the log, the log counter
        // reads "2" and client_log_id has been cleared.
        assertEquals("2", pref("log_file_number"));
        assertEquals("", pref("client_log_id"));

        fix(40.7400, -73.9800, 10f);
        service("loc changed").run();
        awaitLogUpload();
        List<String> lats = new ArrayList<>();
        trip(group, 5, lats);
        // 40.73 appears twice because the "loc changed" upload and the alarm's queued record both
        // carry the same reading.
        assertEquals(List.of("40.7128", "40.72", "40.73", "40.73", "40.74"), lats);
        assertEquals("", pref("user_stats_log"));
    }

    @Test
    public void alarmResendsTheLastFixWithTheBatteryAndLogoutCancelsIt() throws Exception {
        String group = signInWithGroup("+14155565004");
        LocationUpdater.INSTANCE.requestLocationUpdates(ctx, 10_000, 100f);
        long t = System.currentTimeMillis();
        AlarmHelper.INSTANCE.scheduleAlarm(ctx, t + 3000);
        // The alarm was scheduled for exactly t+3000, so the zero-width range finds it.
        alarms().fireAlarm(alarmBetween(t + 3000, t + 3000));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("alarm"), starts());
        service("alarm").run(); // no fix yet: nothing to send
        awaitStop();

        fix(35.6762, 139.6503, 0f);
        t = System.currentTimeMillis();
        service("loc changed").run();
        awaitStop();
        // The level changes only after the last upload, so the "35" asserted below can only have
        // come from the alarm's resend.
        battery(35);
        alarms().fireAlarm(alarmBetween(t + 900_000, System.currentTimeMillis() + 900_000));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("alarm"), starts());
        service("alarm").run();
        awaitStop();
        User me = member(group);
        assertEquals("35", me.getBatteryPercentage());
        assertEquals("35.6762", me.getLatitude());

        AppUtilsKt.logout(ctx, false);
        // Logout cancels the alarm, removes the location request and queues a stop of the
        // foreground service.
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(gps().getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(List.of("stop"), starts());
    }

    private void steps(GoogleSignInAccount account, int n) throws InterruptedException {
        // A single raw delta data point of n steps is inserted, covering the last second.
        DataSource source = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build();
        DataSet set = DataSet.create(source);
        long t = System.currentTimeMillis();
        DataPoint p = set.createDataPoint().setTimeInterval(t - 1000, t, TimeUnit.MILLISECONDS);
        p.getValue(Field.FIELD_STEPS).setInt(n);
        set.add(p);
        Fitness.getHistoryClient(ctx, account).insertData(set);
        Thread.sleep(2); // a read from now on ends after this point
    }

    @Test
    public void walkingTripSendsTheStepsSoFarAndKeepsTheServiceRunning() throws Exception {
        String group = signInWithGroup("+14155565005");
        GoogleSignInAccount account = new GoogleSignInAccount("walker@example.com");
        GoogleSignIn.setLastSignedInAccount(account);
        LocationUpdater.INSTANCE.requestLocationUpdates(ctx, 10_000, 100f);
        detect(DetectedActivity.WALKING);
        service("activity").run();
        long started = (Long) typed("walking_trip_started_time", Long.class);
        // The start time of the walking trip must lie within 100 ms of now.
        assertEquals(System.currentTimeMillis(), started, 100);
        steps(account, 10);
        fix(51.5007, -0.1246, 1.5f);
        service("loc changed").run();
        steps(account, 15);
        fix(51.5033, -0.1196, 1.4f);
        service("loc changed").run();
        TripFeed trip = trip(group, 2, new ArrayList<>());
        // 10 + 15 inserted steps add up to 25.
        assertEquals("25", trip.getSteps());
        // 1.5 m/s × 3.6 is 5.4 km/h, which is reported as "5".
        assertEquals("5", trip.getTopSpeed()); // km/h
        assertTrue((Boolean) typed("in_walking_trip_mode", Boolean.class));
        assertEquals(started, typed("walking_trip_started_time", Long.class));
        assertFalse(starts().contains("stop"));

        // STILL ends the walking trip: the flag is cleared, the start time goes back to -1, and
        // the service stops.
        detect(DetectedActivity.STILL);
        service("activity").run();
        awaitStop();
        assertFalse((Boolean) typed("in_walking_trip_mode", Boolean.class));
        assertEquals(-1L, typed("walking_trip_started_time", Long.class));
    }

    @SuppressWarnings("unchecked")
    private static Set<DataType> subscriptions(GoogleSignInAccount account) throws Exception {
        // The static SUBSCRIPTIONS map is read by reflection, and an account that has no entry
        // yields an empty set.
        java.lang.reflect.Field f = Class.forName("com.google.android.gms.fitness.RecordingClient").getDeclaredField("SUBSCRIPTIONS");
        f.setAccessible(true);
        return ((Map<GoogleSignInAccount, Set<DataType>>) f.get(null)).getOrDefault(account, Set.of());
    }

    @Test
    public void stepCountWithoutAccountIsMinusOneAndMainActivitySubscribesOnFitPermission() throws Exception {
        int[] counted = {0};
        FitnessHelper.INSTANCE.queryWalkingSteps(ctx, n -> counted[0] = n);
        // Without a signed-in account the step query reports -1, even after a walking trip start
        // time has been stored.
        assertEquals(-1, counted[0]);
        AppUtilsKt.putPreferenceTyped(ctx, "walking_trip_started_time", System.currentTimeMillis(), getKotlinClass(Long.class));
        counted[0] = 0;
        FitnessHelper.INSTANCE.queryWalkingSteps(ctx, n -> counted[0] = n);
        assertEquals(-1, counted[0]);

        GoogleSignInAccount account = new GoogleSignInAccount("fit@example.com");
        GoogleSignIn.setLastSignedInAccount(account);
        // The activity is built without setup(), so only the activity result calls below drive the
        // Fit subscription.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        FitnessHelper.INSTANCE.subscribeToStepCount(activity); // asks for the Fit permission (4001)
        assertTrue(subscriptions(account).isEmpty());
        activity.onActivityResult(4001, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(subscriptions(account).isEmpty());
        // Only a RESULT_OK for request 4001 subscribes, and then only to the cumulative step type.
        activity.onActivityResult(4001, android.app.Activity.RESULT_OK, null);
        assertEquals(Set.of(DataType.TYPE_STEP_COUNT_CUMULATIVE), subscriptions(account));
    }
}
