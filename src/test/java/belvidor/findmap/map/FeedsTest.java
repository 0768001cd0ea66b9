/*
 * Robolectric tests that drive MainActivity's group feed against TestServer and check the rows and
 * detail screens a member's uploads produce. groupWithMember signs two users in one after the
 * other and swaps the default preferences between their saved sessions, so the member's join and
 * uploads run as the member and everything after runs as the owner. feedOfBea builds one fixed
 * history: a five-minute stop yesterday, a ten-minute drive today, a status and an arrival at a
 * place. openFeeds then taps Feeds in the drawer. Tests read rows through list/row/text, tap them,
 * and read the map's private fields by reflection, waiting on TestServer.until before asserting
 * anything that loads later.
 */
package belvidor.findmap.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import app.fragments.FeedsFragment;
import app.fragments.StationaryFragment;
import app.fragments.TripMapFragment;
import app.model.AppSettings;
import app.model.Room;
import belvidor.find_phone_friends.map.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RoundCap;
import connection.ApiClient;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Feeds of a group built from another member's uploads; a trip and a stationary period on the map. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Millisecond units: a day is 24 × 60 × 60 × 1000 = 86400000 and a minute is 60 × 1000 =
     * 60000.
     */
    private static final long DAY = 86400000L, MIN = 60000L;
    /**
     * Local midnight of the current date in epoch milliseconds, in the system zone, worked out
     * once when the class loads; the "Today" and "Yesterday" headers and the AM/PM times asserted
     * below depend on it.
     */
    private static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();

    /**
     * The store that session() snapshots and actAs() replaces wholesale; its contents decide which
     * user the test is acting as.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The session of the signed-in user, kept to act as him later. */
    private static Map<String, ?> session() {
        // Copied into a new map so the snapshot keeps its entries after the next sign-in or
        // actAs() rewrites the preferences.
        return new HashMap<>(prefs().getAll());
    }

    /**
     * Restores a snapshot taken by session(): Boolean, Long and Integer values keep their types,
     * and every other value, null included, is written as its String.valueOf text.
     */
    private static void actAs(Map<String, ?> session) {
        // Clearing first keeps keys left by the other user's sign-in from surviving into this
        // session.
        SharedPreferences.Editor e = prefs().edit().clear();
        for (Map.Entry<String, ?> x : session.entrySet()) {
            if (x.getValue() instanceof Boolean) e.putBoolean(x.getKey(), (Boolean) x.getValue());
            else if (x.getValue() instanceof Long) e.putLong(x.getKey(), (Long) x.getValue());
            else if (x.getValue() instanceof Integer) e.putInt(x.getKey(), (Integer) x.getValue());
            else e.putString(x.getKey(), String.valueOf(x.getValue()));
        }
        // commit() writes synchronously, so the switch is in place before the next ApiClient call
        // is made.
        e.commit();
    }

    /** One location upload of the app (what the location service sends). */
    private static void upload(long time, String lat, String lon, String mode, String speed) {
        // Fails the test unless the server answers with error code 0. The fixed "64" is what the
        // feed and detail screens later show as battery "64%", the time is sent as epoch
        // milliseconds text with zone "UTC", and "1 Main St" becomes the stop's address.
        assertEquals(Integer.valueOf(0), TestServer.call(cb -> ApiClient.INSTANCE.updateUserStats(null, null, lat, lon, "5",
                "64", String.valueOf(time), "UTC", mode, speed, -1, "1 Main St", cb)).getError().getCode());
    }

    /** Owner "Al" makes a group; member "Bea" joins it and uploads; returns the owner's session. */
    private static Map<String, ?> groupWithMember(String owner, String member, Runnable uploads) {
        // The member signs in first and her preferences are snapshotted before the owner's sign-in
        // overwrites them.
        AppSettings bea = TestServer.signIn(member, "Bea");
        Map<String, ?> beaSession = session();
        AppSettings al = TestServer.signIn(owner, "Al");
        // The owner's group code is what the member joins with below.
        Room group = (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Family", al.getChat().getIdentifier(), true, cb)).getData();
        Map<String, ?> alSession = session();
        // Switches to the member so her join and the uploads in the Runnable are sent as her.
        actAs(beaSession);
        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(group.getCode(), bea.getChat().getIdentifier(), cb));
        uploads.run();
        // Back to the owner, so the feed that openFeeds shows is seen from the owner's side.
        actAs(alSession);
        return alSession;
    }

    /** Opens the app on the map as the signed-in user and taps Feeds of the selected group in the drawer. */
    private static MainActivity openFeeds() {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Location permissions are granted up front so the map screen opens without a permission
        // prompt.
        app.grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Sets the join-screen preference to false so the app opens straight on the map.
        AppUtilsKt.putPreferenceTyped(RuntimeEnvironment.getApplication(), "should show join group screen", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        // A sticky battery broadcast at level 80, present for any battery lookup the activity
        // makes while it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView groups = activity.findViewById(R.id.groupsRecyclerView);
        // Waits until the drawer's first group row is bound with its Feeds button before tapping
        // it.
        TestServer.until(() -> groups.getChildCount() > 1 && groups.getChildAt(0).findViewById(R.id.feeds) != null);
        groups.getChildAt(0).findViewById(R.id.feeds).performClick();
        TestServer.until(() -> loaded(activity));
        return activity;
    }

    /** The feed screen shows and no page call is running. */
    private static boolean loaded(MainActivity activity) {
        // Reads the fragment's private "loading" field by reflection and unboxes it, so the field
        // must exist and hold a non-null Boolean.
        return current(activity) instanceof FeedsFragment && current(activity).getView() != null
                && !(Boolean) ReflectionHelpers.getField(current(activity), "loading");
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static RecyclerView recycler(MainActivity activity) {
        return current(activity).getView().findViewById(R.id.recyclerView);
    }

    /** The feed rows as the user reads them: one line per row. */
    private static List<String> list(MainActivity activity) {
        List<String> rows = new java.util.ArrayList<>();
        View view = current(activity).getView();
        // Gives an empty list while the view is missing or the pull-to-refresh spinner shows, so a
        // poll never reads half-replaced rows.
        if (view == null || ((SwipeRefreshLayout) view.findViewById(R.id.swiperefresh)).isRefreshing()) return rows;
        RecyclerView rv = recycler(activity);
        // Walks every adapter position, not only the attached children; row() scrolls and lays out
        // each one so it is bound.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) rows.add(text(row(rv, i)));
        return rows;
    }

    private static View row(RecyclerView rv, int i) {
        // Scroll, then measure and lay out at a fixed 480×800, so the holder for position i is
        // attached; without the layout pass findViewHolderForAdapterPosition would return null.
        rv.scrollToPosition(i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v) {
        // Buttons and EditTexts are TextViews too, so their text is included.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        // Depth-first over child views, joining non-empty texts with "|"; a trip row reads like
        // "64%|automotive|09:00 AM - 09:10 AM|(10 minutes)|72 Km/h".
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = text(((android.view.ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() == 0 ? "" : "|").append(t);
            }
        return s.toString();
    }

    /**
     * Y8 is yesterday 08:00 (TODAY − DAY + 480 minutes) and T9 is today 09:00 (TODAY + 540
     * minutes).
     */
    private static final long Y8 = TODAY - DAY + 8 * 60 * MIN, T9 = TODAY + 9 * 60 * MIN;

    /** Bea's day as her phone uploads it: a stop yesterday, a drive, a status, arriving at a place. */
    private static MainActivity feedOfBea(String owner, String member) {
        TestServer.get();
        groupWithMember(owner, member, () -> {
            // Two stationary uploads five minutes apart make yesterday's row "Stationary for 5
            // minutes", 08:00 AM to 08:05 AM.
            upload(Y8, "52.5200", "13.4050", "stationary", "0");
            upload(Y8 + 5 * MIN, "52.5200", "13.4050", "stationary", "0");
            // Three automotive uploads at 09:00, 09:05 and 09:10 give the ten-minute trip with
            // three route points; the top speed 20 is shown as 72 Km/h, which is 20 × 3.6.
            upload(T9, "52.5200", "13.4050", "automotive", "10");
            upload(T9 + 5 * MIN, "52.5300", "13.4150", "automotive", "20");
            upload(T9 + 10 * MIN, "52.5400", "13.4250", "automotive", "15");
            // The member is in exactly one group, so the first group of the first page is the
            // shared one.
            Room g = ((app.model.GroupPage) TestServer.call(cb -> ApiClient.INSTANCE.listUserGroups("0", cb)).getData()).getGroups().get(0);
            // A status at 09:20 with 55 battery, shown later as the row with "55%", "At work" and
            // "09:20 AM".
            TestServer.call(cb -> ApiClient.INSTANCE.editGroupStatus(g.getId(), "2", null, String.valueOf(T9 + 20 * MIN), "UTC", "55", cb));
            // The place is created at the coordinates of the next upload, which the feed shows as
            // "Arrived at Office" at 09:30 AM.
            TestServer.call(cb -> ApiClient.INSTANCE.createPlace(g.getId(), "Office", "13.4350", "52.5500", "150", "2 Office Rd", cb));
            upload(T9 + 30 * MIN, "52.5500", "13.4350", "stationary", "0");
        });
        return openFeeds();
    }

    private static void click(MainActivity activity, int position) {
        // Taps the row's parentLayout, then idles the main looper so the click's fragment change
        // has run before the caller looks.
        row(recycler(activity), position).findViewById(R.id.parentLayout).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) current(activity).getView().findViewById(id)).getText().toString();
    }

    private static GoogleMap map(MainActivity activity) {
        // The GoogleMap is read from the MapView's private "map" field; its "polylines" and
        // "markers" fields are read the same way below.
        return ReflectionHelpers.getField(current(activity).getView().findViewById(R.id.mapView), "map");
    }

    @Test
    public void feedShowsMembersUploadsNewestFirstWithAHeaderPerDay() {
        List<String> rows = list(feedOfBea("+14155563001", "+14155563002"));
        // Newest first: Today header, arrival, stationary, status, trip, Yesterday header,
        // yesterday's stop.
        assertEquals(7, rows.size());
        assertEquals("Today", rows.get(0));
        System.out.println(rows);
        assertTrue(rows.get(1), rows.get(1).contains("64%") && rows.get(1).contains("09:30 AM") && rows.get(1).contains("Arrived at Office"));
        assertTrue(rows.get(2), rows.get(2).contains("Stationary for"));
        assertTrue(rows.get(3), rows.get(3).contains("55%") && rows.get(3).contains("At work") && rows.get(3).contains("09:20 AM"));
        assertTrue(rows.get(4), rows.get(4).endsWith("64%|automotive|09:00 AM - 09:10 AM|(10 minutes)|72 Km/h"));
        assertEquals("Yesterday", rows.get(5));
        assertTrue(rows.get(6), rows.get(6).endsWith("64%|1 Main St|Stationary for 5 minutes|08:00 AM|08:05 AM"));
    }

    @Test
    public void tripItemShowsTheTripAndDrawsItsRoute() {
        MainActivity activity = feedOfBea("+14155563003", "+14155563004");
        // Position 4 is the trip row in the order asserted by the first test.
        click(activity, 4);
        assertTrue(current(activity) instanceof TripMapFragment);
        assertEquals("Bea", text(activity, R.id.userName));
        assertEquals("64%", text(activity, R.id.battery));
        assertEquals("72 Km/h", text(activity, R.id.topSpeed));
        assertEquals("09:00 AM - 09:10 AM (10 minutes)", text(activity, R.id.tripTime));
        assertEquals("Today", text(activity, R.id.tripDate));
        assertEquals("automotive", text(activity, R.id.mode));
        // The route is drawn after the screen shows, so the test waits for a polyline before
        // counting its points.
        List<Polyline> routes = ReflectionHelpers.getField(map(activity), "polylines");
        TestServer.until(() -> !routes.isEmpty());
        // One point for each of the three automotive uploads.
        assertEquals(3, routes.get(0).getPoints().size());
        assertTrue(routes.get(0).getStartCap() instanceof RoundCap);
        Map<Marker, ?> markers = ReflectionHelpers.getField(map(activity), "markers");
        // Markers sit on the trip's first and last points.
        assertEquals("[lat/lng: (52.52,13.405), lat/lng: (52.54,13.425)]", markers.keySet().stream()
                .map(m -> m.getPosition().toString()).collect(java.util.stream.Collectors.toList()).toString());
        // The camera centres on 52.53, 13.415, the midpoint of 52.52–52.54 and 13.405–13.425,
        // which is also the middle upload.
        assertEquals(52.53, map(activity).getCameraPosition().target.latitude, 0.001);
        assertEquals(13.415, map(activity).getCameraPosition().target.longitude, 0.001);
        current(activity).getView().findViewById(R.id.back).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof FeedsFragment);
    }

    @Test
    public void tripWhosePointsTheServerNoLongerHasShowsTheTripWithoutARoute() {
        MainActivity activity = feedOfBea("+14155563011", "+14155563012");
        List<?> feeds = ReflectionHelpers.getField(TestServer.get(), "feeds");
        // Empties every feed's point list on the server, so the trip screen's route request gets
        // no points back.
        for (Object feed : feeds) ((List<?>) ReflectionHelpers.getField(feed, "points")).clear();
        click(activity, 4);
        // Nothing on screen changes when the empty answer arrives, so the test waits 1.5 seconds
        // of wall time instead of waiting on a condition.
        long answered = System.currentTimeMillis() + 1500;
        TestServer.until(() -> System.currentTimeMillis() > answered);
        assertEquals("automotive", text(activity, R.id.mode));
        assertTrue(((List<?>) ReflectionHelpers.getField(map(activity), "polylines")).isEmpty());
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(map(activity), "markers")).isEmpty());
    }

    @Test
    public void stationaryItemShowsTheStopOnTheMap() {
        MainActivity activity = feedOfBea("+14155563005", "+14155563006");
        // Position 6 is yesterday's stop.
        click(activity, 6);
        assertTrue(current(activity) instanceof StationaryFragment);
        assertEquals("Bea", text(activity, R.id.userName));
        assertEquals("64%", text(activity, R.id.battery));
        assertEquals("08:00 AM", text(activity, R.id.startTime));
        assertEquals("08:05 AM", text(activity, R.id.endTime));
        assertEquals("1 Main St", text(activity, R.id.address));
        assertEquals("Yesterday", text(activity, R.id.tripDate));
        assertEquals("Stationary for 5 minutes", text(activity, R.id.text));
        // The stop is centred at zoom 15 once the map is ready; the marker and target checks wait
        // on that.
        TestServer.until(() -> map(activity).getCameraPosition().zoom == 15f);
        Map<Marker, ?> markers = ReflectionHelpers.getField(map(activity), "markers");
        assertEquals(new LatLng(52.52, 13.405), markers.keySet().iterator().next().getPosition());
        assertEquals(new LatLng(52.52, 13.405), map(activity).getCameraPosition().target);
    }

    /** A swipe up the list by the user's finger, slow enough not to fling. */
    private static void swipeUp(RecyclerView rv) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at y = 700, six moves of 100 px at 500 ms steps, up at y = 100 after 5000 ms: 600
        // px in five seconds, slow enough to scroll without a fling.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 700, 0));
        for (int i = 1; i <= 6; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 200, 700 - i * 100, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 200, 100, 0));
    }

    private static void pullToRefresh(MainActivity activity) {
        SwipeRefreshLayout pull = current(activity).getView().findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
    }

    @Test
    public void feedPagesWithALoadingRowAndPullToRefreshStartsAgain() {
        TestServer.get();
        groupWithMember("+14155563007", "+14155563008", () -> {
            // Twenty-two uploads a minute apart from 09:00, alternating automotive and stationary,
            // each at a different longitude text.
            for (int i = 0; i < 22; i++) upload(T9 + i * MIN, "52.52", "13.40" + i, i % 2 == 0 ? "automotive" : "stationary", "9");
        });
        MainActivity activity = openFeeds();
        RecyclerView rv = recycler(activity);
        assertEquals(22, rv.getAdapter().getItemCount());
        assertEquals("Today", list(activity).get(0));
        // View type 0 at the last position means no loading row is shown yet.
        assertEquals(0, rv.getAdapter().getItemViewType(21));
        // Swipes up to 40 times, stopping as soon as the item count leaves 22, meaning the next
        // page was asked for.
        for (int i = 0; i < 40 && rv.getAdapter().getItemCount() == 22; i++) {
            swipeUp(rv);
            ShadowLooper.idleMainLooper();
        }
        // 23 items with a non-zero view type at the end: the loading row has been appended.
        TestServer.until(() -> rv.getAdapter().getItemCount() == 23 && rv.getAdapter().getItemViewType(22) != 0);
        // The next page must not add a second "Today" header.
        assertEquals(1, java.util.Collections.frequency(list(activity), "Today"));
        pullToRefresh(activity);
        // The refresh empties the adapter at once, before its reload finishes.
        assertEquals(0, rv.getAdapter().getItemCount());
        TestServer.until(() -> loaded(activity) && rv.getAdapter().getItemCount() > 0);
        assertEquals(22, rv.getAdapter().getItemCount());
        assertEquals("Today", list(activity).get(0));
        // scrolled to the end again, the next page is asked for; a pull meanwhile cancels that call
        row(rv, 21);
        swipeUp(rv);
        // The pull comes before that page answers; the asserts after it check that the cancelled
        // page adds no rows and leaves no loading row.
        pullToRefresh(activity);
        TestServer.until(() -> loaded(activity) && rv.getAdapter().getItemCount() > 0);
        assertEquals(22, rv.getAdapter().getItemCount());
        assertEquals("Today", list(activity).get(0));
        assertEquals(0, rv.getAdapter().getItemViewType(21));
    }

    @Test
    public void emptyFeedShowsEmptyStateAndLostConnectionOffersRetry() {
        TestServer.get();
        // The owner alone with no uploads, so the first feed load is empty.
        AppSettings al = TestServer.signIn("+14155563009", "Al");
        TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Solo", al.getChat().getIdentifier(), true, cb));
        MainActivity activity = openFeeds();
        View empty = current(activity).getView().findViewById(R.id.noFeedsLayout);
        TestServer.until(() -> empty.getVisibility() == View.VISIBLE);
        // The owner's own uploads, made while the screen is open, show only after a refresh.
        upload(T9, "52.52", "13.40", "automotive", "9");
        upload(T9 + MIN, "52.53", "13.41", "automotive", "9");
        pullToRefresh(activity);
        TestServer.until(() -> loaded(activity) && recycler(activity).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        // TestServer.down returns the Runnable that brings the server back; running it in finally
        // keeps the outage from reaching later tests.
        Runnable up = TestServer.down();
        try {
            String noInternet = activity.getString(R.string.please_check_your_internet_connection);
            // With the server down, tapping a row opens its detail screen (the owner's name shows)
            // and offers the no-connection dialog.
            click(activity, 1);
            TestServer.until(() -> noInternet.equals(dialogMessage()));
            assertEquals("Al", text(activity, R.id.userName));
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(current(activity) instanceof FeedsFragment);
            pullToRefresh(activity);
            TestServer.until(() -> noInternet.equals(dialogMessage()));
            // A refresh that fails clears the list, so the empty state shows and the spinner
            // stops.
            assertEquals(View.VISIBLE, current(activity).getView().findViewById(R.id.noFeedsLayout).getVisibility());
            assertFalse(((SwipeRefreshLayout) current(activity).getView().findViewById(R.id.swiperefresh)).isRefreshing());
        } finally {
            up.run();
        }
    }

    /**
     * Null when there is no dialog or the latest one is no longer showing, so a poll keeps waiting
     * instead of matching an old message.
     */
    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }
}
