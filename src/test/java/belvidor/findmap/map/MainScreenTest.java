/*
 * Robolectric tests of MainActivity's map screen: the first and later runs, member markers, status
 * updates, the history ruler and the chat badge. The class also holds static helpers that
 * MainMenuTest imports. The default SharedPreferences stand for the signed-in phone: me, chatId,
 * group and join read whichever user signIn or use left there last. open fakes permissions,
 * location mode, battery and a last GPS fix, then builds and resumes the activity. The test
 * server's chat is reset before each test in this class.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.fragments.ChatFragment;
import app.fragments.JoinGroupFragment;
import app.fragments.MainFragment;
import app.model.Chat;
import app.model.GroupResponse;
import app.model.Room;
import app.model.User;
import app.model.UserList;
import belvidor.find_phone_friends.map.R;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import connection.ApiClient;
import dorvevan.CustomBottomSlidingMenu;
import dorvevan.CustomTimeSections;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** The map screen: first and later runs, members on the map, status, history, chat badge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // ---- helpers (MainMenuTest uses them too)

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The signed-in user's stored session, to switch between the phones of several users. */
    static Map<String, ?> session() {
        // The stored values are copied into a new map, so later edits to the preferences leave the
        // snapshot as it was.
        return new HashMap<>(prefs().getAll());
    }

    static void use(Map<String, ?> session) {
        // Clearing first drops keys that the snapshot lacks. Each value must be a Boolean, a Long
        // or a String, because any other type fails the String cast.
        SharedPreferences.Editor e = prefs().edit().clear();
        for (Map.Entry<String, ?> x : session.entrySet()) {
            if (x.getValue() instanceof Boolean) e.putBoolean(x.getKey(), (Boolean) x.getValue());
            else if (x.getValue() instanceof Long) e.putLong(x.getKey(), (Long) x.getValue());
            else e.putString(x.getKey(), (String) x.getValue());
        }
        // commit writes synchronously, so the next read sees the restored session.
        e.commit();
    }

    static String me() {
        // The "user" entry is parsed as JSON, so a user must be signed in, otherwise getId is
        // called on null.
        return new Gson().fromJson(prefs().getString("user", null), User.class).getId();
    }

    static String chatId() {
        return new Gson().fromJson(prefs().getString("chat", null), Chat.class).getIdentifier();
    }

    static Room group(String name) {
        String id = chatId();
        // The group is created with the current user's chat id, and the server's returned Room is
        // handed back.
        return (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup(name, id, true, cb)).getData();
    }

    static void join(Room g) {
        String id = chatId();
        // The group is joined by its code, and the server's response must carry the group.
        assertNotNull(((GroupResponse) TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(g.getCode(), id, cb)).getData()).getGroup());
    }

    static void at(double lat, double lon, long time, String mode) {
        // Latitude, longitude and time are sent as strings. The other stats are fixed, including
        // "80", which MainMenuTest later reads back as "80%".
        TestServer.call(cb -> ApiClient.INSTANCE.updateUserStats(null, null, String.valueOf(lat), String.valueOf(lon), "5",
                "80", String.valueOf(time), "UTC", mode, "0", 0, null, cb));
    }

    static List<User> members(Room g) {
        return ((UserList) TestServer.call(cb -> ApiClient.INSTANCE.getGroupUsers(g.getId(), cb)).getData()).getUsers();
    }

    /** The activity that open started last, to take it through its lifecycle. */
    static org.robolectric.android.controller.ActivityController<MainActivity> opened;

    /** The phone: location allowed in high-accuracy mode, a battery at 77 %, a last fix at lat/lon. */
    static MainActivity open(Intent intent, double lat, double lon) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The battery broadcast is sticky, so a receiver registered later still gets level 77 at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 77));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        ((ShadowLocationManager) Shadow.extract(app.getSystemService(LocationManager.class)))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With a null intent, the join-group screen is turned off first. A given intent leaves
        // that preference as it is, which lets a first run show the join screen.
        if (intent == null) {
            AppUtilsKt.putPreferenceTyped(app, "should show join group screen", false,
                    kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
            intent = new Intent(app, MainActivity.class);
        }
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return (opened = Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
    }

    static Fragment current(MainActivity a) {
        // The fragment returned here may be some other screen than the map, for example join or
        // chat.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static MainFragment main(MainActivity a) {
        return (MainFragment) a.getSupportFragmentManager().findFragmentByTag("callMainFragment");
    }

    static <T extends View> T view(MainActivity a, int id) {
        // Lookups search only MainFragment's views, which the fragment manager finds by its tag.
        return main(a).getView().findViewById(id);
    }

    static CustomBottomSlidingMenu menu(MainActivity a) {
        return view(a, R.id.customBottomSlidingMenu);
    }

    static List<String> markers(MainActivity a) {
        List<String> r = new ArrayList<>();
        for (Marker m : MainFragment.Companion.getMarkersOf(main(a))) r.add(m.getTitle());
        return r;
    }

    static Room selected(MainActivity a) {
        // The first group flagged as sharing-pending counts as the selected one, and null means no
        // group is flagged.
        for (Room g : a.getGroups()) if (g.isSharingPending()) return g;
        return null;
    }

    /** Waits until the map shows these members of the selected group (in the server's order). */
    static void shows(MainActivity a, String... names) {
        // Marker titles must equal the names exactly, in the same order and count.
        TestServer.until(() -> current(a) instanceof MainFragment && main(a).getView() != null
                && markers(a).equals(java.util.Arrays.asList(names)));
    }

    static void idle(long ms) {
        // The main looper's clock moves on by ms, running every task that falls due.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A finger on the view: down at (x, y), moved slowly by dx, up. */
    static void touch(View v, float x, float y, float dx) {
        // Move events are sent only when dx is not zero: 20 steps 50 ms apart, each adding dx/20,
        // so dx −60 moves 3 px per step. Up comes 1100 ms after down, and then 3000 ms are idled.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; dx != 0 && i <= 20; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x + dx * i / 20, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(3000);
    }

    static View row(RecyclerView list, int id, String text) {
        // Only attached rows are searched, and the first row whose TextView matches is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    // ---- jobs

    @Before
    public void freshChat() throws Exception {
        TestServer.freshChat();
    }

    @Test
    public void firstRunShowsJoinWithSkipAndLaterRunsOpenTheMapOnTheGroupOfTheExtras() {
        TestServer.signIn("+14155560001", "Ann");
        // An explicit intent keeps the join screen's preference, so the first run shows
        // JoinGroupFragment, and showing it stores false.
        MainActivity first = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), 37.77, -122.42);
        assertTrue(current(first) instanceof JoinGroupFragment);
        assertFalse(prefs().getBoolean("should show join group screen", true));
        View skip = current(first).getView().findViewById(R.id.skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        TestServer.until(() -> current(first) instanceof MainFragment);

        group("Home");
        Room work = group("Work");
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        // The groupId extra selects Work, even though Home was created first.
        MainActivity a = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("groupId", work.getId()), 37.77, -122.42);
        shows(a, "Ann");
        assertEquals(work.getId(), selected(a).getId());
        assertEquals(work.getId(), prefs().getString("selected_group", null));

        // 77 comes from the sticky broadcast in open. A later broadcast reports 42.
        assertEquals("77", a.getBatteryLevel());
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 42));
        idle(10);
        assertEquals("42", a.getBatteryLevel());

        // Back closes the status view first; then it leaves the map
        view(a, R.id.statusButton).performClick();
        assertEquals(View.VISIBLE, view(a, R.id.statusView).getVisibility());
        a.onBackPressed();
        idle(300);
        assertEquals(View.GONE, view(a, R.id.statusView).getVisibility());
        assertFalse(a.isFinishing());
        // With the status view closed, a second Back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void membersAreMarkersAndTappingOneFocusesItInTheMenu() {
        TestServer.signIn("+14155560002", "Ann");
        Room family = group("Family");
        Map<String, ?> ann = session();
        TestServer.signIn("+14155560003", "Bob");
        join(family);
        at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        use(ann);
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann", "Bob");
        idle(1500);
        // Pausing and stopping, then restarting and resuming, checks that the markers and map
        // survive the cycle.
        opened.pause().stop(); // the screen turned off and on again
        opened.restart().start().resume();
        idle(100);

        view(a, R.id.myLocationButton).performClick();
        idle(100);
        com.google.android.gms.maps.GoogleMap map = MainFragment.Companion.getGoogleMapOf(main(a));
        // The my-location button zooms to 15 on the device fix at 37.77.
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
        assertEquals(37.77, map.getCameraPosition().target.latitude, 1e-6);

        // a tap on Ann's marker, now in the middle of the map
        View mapView = view(a, R.id.map);
        // The tap lands 3 px above the map's centre, where Ann's marker now is. Selecting her
        // there zooms the camera to 18.
        touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 3, 0);
        assertEquals(me(), menu(a).getSelectedUserId());
        assertEquals(18f, map.getCameraPosition().zoom, 0.01);
        Circle circle = MainFragment.Companion.getAccuracyCircleOf(main(a));
        assertEquals(100.0, circle.getRadius(), 0);
        assertEquals(37.77, circle.getCenter().latitude, 1e-6);
    }

    @Test
    public void statusButtonSendsTheChosenOrTypedStatusWithTheBattery() {
        TestServer.signIn("+14155560004", "Ann");
        Room team = group("Team");
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann");

        view(a, R.id.statusButton).performClick();
        View status = view(a, R.id.statusView);
        assertEquals(View.VISIBLE, status.getVisibility());
        idle(300);
        // Picking the "At work" row sets the status of the selected group, and the status view
        // then closes.
        row(status.findViewById(R.id.recyclerView), R.id.status, "At work").findViewById(R.id.parentLayout).performClick();
        TestServer.until(() -> "At work".equals(selected(a).getStatus()));
        assertEquals("Team", selected(a).getName());
        idle(300);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals("At work", members(team).get(0).getStatus());
        // The battery sent with the status is the activity's 77 from open, not the 80 sent by
        // at().
        assertEquals("77", members(team).get(0).getBatteryPercentage());

        // typed, while the server is away: the retry sends it
        Runnable up = TestServer.down();
        view(a, R.id.statusButton).performClick();
        EditText text = status.findViewById(R.id.status);
        text.setText("Out for lunch");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        up.run();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> "Out for lunch".equals(selected(a).getStatus()));
    }

    @Test
    public void historyShowsTheMembersOfAPickedSlotAndNowGoesLive() {
        // The time is set to 00:01 yesterday, and Bob's only fix is placed at that time.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 1);
        TestServer.signIn("+14155560005", "Ann");
        Room trip = group("Trip");
        Map<String, ?> ann = session();
        TestServer.signIn("+14155560006", "Bob");
        join(trip);
        at(37.80, -122.41, yesterday.getTimeInMillis(), "stationary");
        use(ann);
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann", "Bob");
        CustomTimeSections sections = view(a, R.id.customTimeSections);
        assertEquals(View.VISIBLE, sections.getVisibility());

        // the date picker refuses a later day and takes an earlier one
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow is tried first and refused with a toast, then yesterday is accepted. The toast
        // is checked after both, as the latest toast.
        for (Calendar day : new Calendar[] {tomorrow, yesterday}) {
            view(a, R.id.chooseDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(10);
        }
        assertEquals(a.getString(R.string.the_date_you_chose_is_not_valid), ShadowToast.getTextOfLatestToast());
        // %tF formats the date as year-month-day, for example 2024-05-03.
        assertEquals(String.format("%tF", yesterday), sections.getDate());

        // a slot of that day: Bob was there, Ann not yet
        RecyclerView ruler = sections.findViewById(R.id.timeRulerRecyclerView);
        // The ruler is scrolled to position 150, then dragged 60 px left to pick a slot on that
        // day.
        ruler.scrollToPosition(150);
        idle(100);
        touch(ruler, ruler.getWidth() / 2f, ruler.getHeight() / 2f, -60);
        // Only Bob is shown for that slot, because Ann's only fix is from today.
        TestServer.until(() -> markers(a).equals(java.util.Collections.singletonList("Bob")));
        assertFalse(sections.getSelectedTime().isEmpty());
        assertEquals(View.VISIBLE, view(a, R.id.now).getVisibility());

        view(a, R.id.now).performClick();
        // Now returns the map to live members, hides itself and resets the date to today.
        shows(a, "Ann", "Bob");
        assertEquals(View.GONE, view(a, R.id.now).getVisibility());
        assertEquals(String.format("%tF", Calendar.getInstance()), sections.getDate());
    }

    @Test
    public void theTimeRulerKeepsNoMinuteTaskWhileOffScreen() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout frame = new android.widget.FrameLayout(host);
        host.setContentView(frame);
        CustomTimeSections sections = new CustomTimeSections(host);
        frame.addView(sections);
        idle(1000);
        frame.removeView(sections);
        // Ten minutes pass with the ruler detached. A next task time of zero means nothing is left
        // queued on the main looper.
        idle(600000);
        ShadowLooper looper = Shadow.extract(android.os.Looper.getMainLooper());
        assertEquals(java.time.Duration.ZERO, looper.getNextScheduledTaskTime());
        frame.addView(sections);
        idle(10);
        // Attaching the ruler again queues a task once more.
        assertNotEquals(java.time.Duration.ZERO, looper.getNextScheduledTaskTime());
    }

    @Test
    public void chatPushOfTheSelectedGroupShowsTheBadgeAndTheChatButtonClearsIt() {
        TestServer.signIn("+14155560007", "Ann");
        Room club = group("Club");
        Room other = group("Other");
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann");
        // Club, the group created first, is the selected one.
        assertEquals(club.getId(), selected(a).getId());
        View badge = view(a, R.id.chatNotification);
        assertEquals(View.GONE, badge.getVisibility());
        opened.pause().stop(); // the screen turned off and on again: pushes still reach the badge
        opened.restart().start().resume();
        idle(100);

        // A push for a group that is not selected leaves the badge hidden. Only a push for Club
        // shows it and marks that chat unread.
        a.sendBroadcast(new Intent("action.chatmessage").putExtra("groupId", other.getId()));
        idle(10);
        assertEquals(View.GONE, badge.getVisibility());
        a.sendBroadcast(new Intent("action.chatmessage").putExtra("groupId", club.getId()));
        idle(10);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertFalse(selected(a).isChatRead());

        // The test waits until the chat button is enabled before clicking it.
        TestServer.until(() -> view(a, R.id.chatButton).isEnabled());
        view(a, R.id.chatButton).performClick();
        TestServer.until(() -> current(a) instanceof ChatFragment);
        // ChatFragment receives the selected group's id in its arguments, and opening the chat
        // marks it read.
        assertEquals(club.getId(), current(a).getArguments().getString("selectedGroupId"));
        assertTrue(selected(a).isChatRead());
    }
}
