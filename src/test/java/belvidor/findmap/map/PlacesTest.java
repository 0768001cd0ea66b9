/*
 * Robolectric tests for a group's places, driven through MainActivity against the test server.
 * Helpers sign in through TestServer and create groups and places directly with ApiClient. The app
 * is then opened with location permission and navigated from the drawer's group row to the places
 * list, the add screen, the details screen and back. StreetGeocoder replaces Geocoder so addresses
 * are predictable text of the coordinates, and a static flag makes it throw. Map circles and
 * markers are read from GoogleMap's declared fields by reflection. Every asynchronous step is
 * awaited with waitFor, which advances the main looper's clock between polls, and results are
 * checked against the server with the same ApiClient helpers.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import adapters.PlaceAdapter;
import adapters.PlaceUserAdapter;
import app.fragments.AddPlaceFragment;
import app.fragments.EditPlaceFragment;
import app.fragments.PlacesFragment;
import app.model.Place;
import app.model.PlacePage;
import app.model.PlaceVisit;
import app.model.Room;
import app.model.User;
import app.userstats.GeoHelper;
import belvidor.find_phone_friends.map.R;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.location.places.ui.PlacePickerActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import connection.ApiClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Places of a group: list, add on the map, details with arrive/leave alerts, edit, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.StreetGeocoder.class)
public class PlacesTest {

    /** The device's geocoder: names a point by its rounded coordinates; without a network it throws. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Static, so it is shared by every test in the class; the only test that sets it resets it
         * in a finally block.
         */
        static boolean offline;

        /**
         * Empty, so building a Geocoder in the app does no setup of the real class.
         */
        @Implementation
        protected void __constructor__(Context context, Locale locale) {
        }

        /**
         * The requested maximum is ignored and one address is always returned, e.g. 37.7955,
         * -122.3937 gives "37.796, -122.394", which the add test expects in the address field.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws java.io.IOException {
            if (offline) throw new java.io.IOException("Service not Available");
            Address a = new Address(Locale.US);
            a.setAddressLine(0, String.format(Locale.US, "%.3f, %.3f", lat, lng));
            return Collections.singletonList(a);
        }
    }

    private static Room group(String name) {
        // Created as whichever user TestServer signed in last, with that user's chat id.
        return (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup(name, chatId(), true, cb)).getData();
    }

    private static String chatId() {
        // The signed-in user's chat is stored as JSON under "chat", and its identifier is what
        // group calls expect.
        return new com.google.gson.Gson().fromJson((String) AppUtilsKt.getPreference(RuntimeEnvironment.getApplication(),
                "chat", false), app.model.Chat.class).getIdentifier();
    }

    private static Place place(Room g, String name, double lat, double lng, int radius, String address) {
        // createPlace takes longitude before latitude and all numbers as strings; its reply wraps
        // the new place in a PlaceVisit.
        return ((PlaceVisit) TestServer.call(cb -> ApiClient.INSTANCE.createPlace(g.getId(), name, String.valueOf(lng),
                String.valueOf(lat), String.valueOf(radius), address, cb)).getData()).getPlace();
    }

    private static List<Place> serverPlaces(Room g) {
        // Only page "0" is fetched, so the callers' get(0) checks read the first place on the
        // first page.
        return ((PlacePage) TestServer.call(cb -> ApiClient.INSTANCE.getGroupPlaces(g.getId(), "0", cb)).getData()).getPlaces();
    }

    private static List<User> serverMembers(String placeId) {
        // The users of a place together with their arrival and leave alert flags, in the order the
        // server returns them.
        return ((PlaceVisit) TestServer.call(cb -> ApiClient.INSTANCE.getPlaceUserPreferences(placeId, cb)).getData()).getUsers();
    }

    /** MainActivity as a signed-in user with location permission opens it, the device's last fix given. */
    private static MainActivity open(Location lastFix) {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        // Both location permissions are granted so MainActivity does not stop at a permission
        // step.
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, 3);
        if (lastFix != null) {
            ShadowLocationManager lm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
            // Only when a fix is given does the GPS provider report a last known location, which
            // the add screen uses as its start point.
            lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, lastFix);
        }
        // Sticky, so any receiver registered later for battery changes still receives level 80 at
        // once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // Stored false before the activity is built, so the value is in place when it starts.
        AppUtilsKt.putPreferenceTyped(RuntimeEnvironment.getApplication(), "should show join group screen", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper with the clock moving (layout frames, map animations) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Each poll advances the main looper by 50 ms, so timed work such as frames and camera
        // animations gets to run between checks.
        TestServer.until(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private static Fragment current(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static View row(View list, int position) {
        // Null when the position has no laid-out view holder, e.g. before the adapter has loaded
        // or after scrolling away.
        RecyclerView.ViewHolder h = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** The list's first row is a place (not the loading row). */
    private static boolean placeRow(View list) {
        // The loading row has no placeName view, which is how a place row is told apart.
        return row(list, 0) != null && row(list, 0).findViewById(R.id.placeName) != null;
    }

    /** Drawer: the selected group's Places entry; waits until the list has loaded. */
    private static PlacesFragment drawerPlaces(MainActivity a) {
        // The group row's featuresLayout must be visible before its Places button can be clicked.
        waitFor(() -> row(a.findViewById(R.id.groupsRecyclerView), 0) != null
                && row(a.findViewById(R.id.groupsRecyclerView), 0).findViewById(R.id.featuresLayout).getVisibility() == View.VISIBLE);
        row(a.findViewById(R.id.groupsRecyclerView), 0).findViewById(R.id.places).performClick();
        waitFor(() -> current(a) instanceof PlacesFragment);
        return (PlacesFragment) current(a);
    }

    private static <T> T view(Fragment f, int id) {
        // The cast is unchecked, so a wrong target type fails with a ClassCastException at the
        // caller's assignment.
        return (T) f.getView().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> shapes(GoogleMap map, String field) {
        try {
            // The field name is given by the caller, e.g. "circles" or "markers", and a missing
            // field becomes an AssertionError.
            java.lang.reflect.Field f = GoogleMap.class.getDeclaredField(field);
            f.setAccessible(true);
            Object v = f.get(map);
            // The field may be a Map, whose keys are the shapes, or a List; either is copied so
            // later map changes do not alter the result.
            return new ArrayList<>(v instanceof Map ? ((Map<T, ?>) v).keySet() : (List<T>) v);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean noDialog() {
        // True when no dialog has been shown yet or the latest one is hidden, i.e. a loading
        // dialog has closed.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    private static String dialogText() {
        // Assumes a dialog has been shown; with none it throws a NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listFromDrawerShowsGroupPlacesOpensDetailsAndAdd() {
        TestServer.signIn("+14155562001", "Ann");
        Room g = group("Home");
        Place office = place(g, "Office", 37.79, -122.40, 300, "Market St");
        MainActivity a = open(null);
        PlacesFragment list = drawerPlaces(a);
        View rows = view(list, R.id.recyclerView);
        // The list first shows a loading row, so its first row is checked to be a place before
        // reading it.
        waitFor(() -> placeRow(rows));
        assertEquals(1, ((RecyclerView) rows).getAdapter().getItemCount());
        assertEquals("Office", ((TextView) row(rows, 0).findViewById(R.id.placeName)).getText().toString());
        assertEquals(View.GONE, ((View) view(list, R.id.noPlacesLayout)).getVisibility());
        row(rows, 0).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        // The details screen receives the place as JSON under the "place" argument.
        assertEquals(office.getId(), new com.google.gson.Gson().fromJson(current(a).getArguments().getString("place"), Place.class).getId());
        // The details screen shows a dialog while loading members; leaving before it closes would
        // leave a request in flight.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its members have loaded
        a.onBackPressed();
        waitFor(() -> current(a) instanceof PlacesFragment);
        ((View) view(current(a), R.id.add)).performClick();
        waitFor(() -> current(a) instanceof AddPlaceFragment);
        // A fresh add screen starts with an empty name field.
        assertEquals("", ((EditText) view(current(a), R.id.placeName)).getText().toString());
    }

    @Test
    public void listShowsEmptyStateAndLoadsTheNextPageAtTheEnd() {
        TestServer.signIn("+14155562002", "Abe");
        Room g = group("Many");
        MainActivity a = open(null);
        PlacesFragment list = drawerPlaces(a);
        waitFor(() -> ((View) view(list, R.id.noPlacesLayout)).getVisibility() == View.VISIBLE);
        // Leaving the list makes the next drawer click load it again, now with the places added
        // below.
        a.onBackPressed();
        // 21 places with latitudes from 37.70 up by 0.01, so they differ and P20 is the last.
        for (int i = 0; i < 21; i++) place(g, "P" + i, 37.7 + i / 100.0, -122.4, 150, "");
        PlacesFragment full = drawerPlaces(a);
        RecyclerView rows = view(full, R.id.recyclerView);
        PlaceAdapter adapter = (PlaceAdapter) rows.getAdapter();
        // The first page holds 20 places, one fewer than were created.
        waitFor(() -> adapter.getItems().size() == 20);
        assertEquals(21, adapter.getItemCount()); // 20 places and the load-more row
        assertEquals(View.GONE, ((View) view(full, R.id.noPlacesLayout)).getVisibility());
        // Scrolling to position 20, the load-more row, triggers the request for the next page.
        rows.smoothScrollToPosition(20);
        waitFor(() -> adapter.getItems().size() == 21);
        // Still 21 because the 21st place takes the load-more row's place once no further page
        // remains.
        assertEquals(21, adapter.getItemCount());
        assertEquals("P20", adapter.getItems().get(20).getName());
    }

    @Test
    public void addStartsAtLastFixFollowsTheMapRadiusAndPickerAndSavesTheShownPlace() {
        TestServer.signIn("+14155562011", "Eve");
        Room g = group("Work");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.7955);
        fix.setLongitude(-122.3937);
        fix.setTime(System.currentTimeMillis());
        MainActivity a = open(fix);
        drawerPlaces(a);
        ((View) view(current(a), R.id.add)).performClick();
        waitFor(() -> current(a) instanceof AddPlaceFragment);
        AddPlaceFragment add = (AddPlaceFragment) current(a);
        LatLng start = new LatLng(37.7955, -122.3937);
        // The map loads asynchronously and the selected point only then moves to the last fix.
        waitFor(() -> add.getMap() != null && start.equals(add.getSelectedLatLng()));
        GoogleMap map = add.getMap();
        assertEquals(start, map.getCameraPosition().target);
        assertEquals("37.796, -122.394", ((EditText) view(add, R.id.address)).getText().toString());
        List<Circle> circles = shapes(map, "circles");
        assertEquals(1, circles.size());
        assertEquals(start, circles.get(0).getCenter());
        assertEquals(250, circles.get(0).getRadius(), 0); // the seek bar starts at 150 + 100
        assertEquals("250" + a.getString(R.string.m_zone), ((TextView) view(add, R.id.distance)).getText().toString());

        SeekBar seekBar = view(add, R.id.seekBar);
        // Progress below 150 is raised to 150, the smallest radius the screen allows.
        seekBar.setProgress(50); // below the minimum
        assertEquals(150, seekBar.getProgress());
        seekBar.setProgress(550);
        assertEquals("550" + a.getString(R.string.m_zone), ((TextView) view(add, R.id.distance)).getText().toString());
        // The zoom is fitted to 1100, twice the 550 m radius.
        assertEquals(new GeoHelper().zoomForRadius(1100).floatValue(), map.getCameraPosition().zoom, 0);
        // Exactly one circle after the change shows the old circle is replaced rather than a
        // second one added.
        waitFor(() -> shapes(map, "circles").size() == 1 && ((Circle) shapes(map, "circles").get(0)).getRadius() == 550);

        // a device starts only the activities its manifest declares
        ((ShadowApplication) Shadow.extract(RuntimeEnvironment.getApplication())).checkActivities(true);
        ((View) view(add, R.id.address)).performClick();
        ShadowActivity shadow = Shadow.extract(a);
        // The address click opens the place picker for a result, which is delivered back by hand
        // below.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        PlacePickerActivity pickerScreen = Robolectric.buildActivity(PlacePickerActivity.class, picker.intent).setup().get();
        View pickerMap = pickerScreen.getWindow().getDecorView();
        // A tap at a third of the picker's width and height picks a point, finishing the picker
        // with a result.
        MainScreenTest.touch(pickerMap, pickerMap.getWidth() / 3f, pickerMap.getHeight() / 3f, 0);
        assertTrue(pickerScreen.isFinishing());
        Intent picked = ((ShadowActivity) Shadow.extract(pickerScreen)).getResultIntent();
        // The picker's result code and intent go back to MainActivity as if the picker had
        // returned.
        shadow.receiveResult(picker.intent, ((ShadowActivity) Shadow.extract(pickerScreen)).getResultCode(), picked);
        LatLng point = PlacePicker.getPlace(a, picked).getLatLng();
        // The expected text is the point in StreetGeocoder's format, proving both fields were
        // filled by reverse geocoding.
        String named = String.format(Locale.US, "%.3f, %.3f", point.latitude, point.longitude);
        // Rules out a pick at the origin, which would make the name and address checks pass
        // trivially.
        assertNotEquals("0.000, 0.000", named);
        assertEquals(named, ((EditText) view(add, R.id.placeName)).getText().toString());
        assertEquals(named, ((EditText) view(add, R.id.address)).getText().toString());
        assertEquals(point, map.getCameraPosition().target);

        ((EditText) view(add, R.id.placeName)).setText("Pier");
        ((View) view(add, R.id.save)).performClick();
        // Saving opens the details screen of the new place, so the screen change marks that the
        // save has finished.
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        Place saved = serverPlaces(g).get(0);
        assertEquals("Pier", saved.getName());
        assertEquals("550", saved.getRadius());
        // Coordinates are stored as String.valueOf of the picked doubles, so the text must match
        // exactly.
        assertEquals(String.valueOf(point.latitude), saved.getLatitude());
        assertEquals(String.valueOf(point.longitude), saved.getLongitude());
        assertEquals(saved.getId(), new com.google.gson.Gson().fromJson(current(a).getArguments().getString("place"), Place.class).getId());
    }

    @Test
    public void addNeedsANameAndBeforeTheCameraStopsSendsTheShownCentreAndRadius() {
        TestServer.signIn("+14155562012", "Gus");
        Room g = group("Gym");
        MainActivity a = open(null); // no location fix: the camera never moves by itself
        drawerPlaces(a);
        ((View) view(current(a), R.id.add)).performClick();
        waitFor(() -> current(a) instanceof AddPlaceFragment && ((AddPlaceFragment) current(a)).getMap() != null);
        AddPlaceFragment add = (AddPlaceFragment) current(a);
        ((EditText) view(add, R.id.placeName)).setText("   ");
        ((View) view(add, R.id.save)).performClick();
        // A name of only spaces counts as missing: a dialog says so and nothing is sent, as the
        // next check shows.
        assertEquals(a.getString(R.string.you_should_add_a_name_for_the_place), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(serverPlaces(g).isEmpty());

        ((EditText) view(add, R.id.placeName)).setText("Gym");
        ((View) view(add, R.id.save)).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        Place saved = serverPlaces(g).get(0);
        // The camera has not moved on its own, so the saved centre is simply its current target.
        LatLng centre = add.getMap().getCameraPosition().target;
        assertEquals(String.valueOf(centre.latitude), saved.getLatitude());
        assertEquals(String.valueOf(centre.longitude), saved.getLongitude());
        // The seek bar was never touched, so the default radius of 250 is saved.
        assertEquals("250", saved.getRadius());
    }

    @Test
    public void addWithoutNetworkStillDrawsAndSavesTheRadius() {
        TestServer.signIn("+14155562013", "Ivy");
        Room g = group("Pool");
        MainActivity a = open(null);
        drawerPlaces(a);
        ((View) view(current(a), R.id.add)).performClick();
        waitFor(() -> current(a) instanceof AddPlaceFragment && ((AddPlaceFragment) current(a)).getMap() != null);
        AddPlaceFragment add = (AddPlaceFragment) current(a);
        // From here reverse geocoding throws until the finally block clears the flag.
        StreetGeocoder.offline = true;
        try {
            ((SeekBar) view(add, R.id.seekBar)).setProgress(450); // the camera zooms out and stops
            // Runs the queued work, including the camera-stop handling, while the geocoder still
            // throws.
            ShadowLooper.idleMainLooper();
        } finally {
            // Cleared even on failure, because the flag is static and would break later tests.
            StreetGeocoder.offline = false;
        }
        // The circle still follows the seek bar although the address lookup failed.
        assertEquals(450, ((Circle) shapes(add.getMap(), "circles").get(0)).getRadius(), 0);
        // The failed lookup leaves the address field empty.
        assertEquals("", ((EditText) view(add, R.id.address)).getText().toString());
        ((EditText) view(add, R.id.placeName)).setText("Pool");
        ((View) view(add, R.id.save)).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        assertEquals("450", serverPlaces(g).get(0).getRadius());
    }

    @Test
    public void detailsShowMarkerAndMembersWhoseSwitchesSetAlertsAndFooterDeletes() {
        TestServer.signIn("+14155562021", "Cal");
        Room g = group("Club");
        TestServer.signIn("+14155562022", "Bea");
        // Bea joins Cal's group, so the place below is created as Bea and the app opens as Bea.
        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(g.getCode(), chatId(), cb));
        Place gym = place(g, "Pool", 37.78, -122.41, 250, "");
        MainActivity a = open(null);
        View rows0 = view(drawerPlaces(a), R.id.recyclerView);
        waitFor(() -> placeRow(rows0));
        row(rows0, 0).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        EditPlaceFragment details = (EditPlaceFragment) current(a);
        // A one-element array lets the lambda store the map it receives.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) view(details, R.id.mapView)).getMapAsync(m -> map[0] = m);
        LatLng at = new LatLng(37.78, -122.41);
        // Zoom 15 marks that the details screen has moved the camera to the place.
        waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 15f);
        assertEquals(at, map[0].getCameraPosition().target);
        assertEquals(at, ((Marker) shapes(map[0], "markers").get(0)).getPosition());

        View rows = view(details, R.id.recyclerView);
        // Rows 0 and 1 are the two members and row 2 is the footer; the loading dialog must also
        // have closed.
        waitFor(() -> row(rows, 2) != null && noDialog());
        // Cal, the group's creator, is listed before Bea.
        assertEquals("Cal", ((TextView) row(rows, 0).findViewById(R.id.fullname)).getText().toString());
        assertEquals("Bea", ((TextView) row(rows, 1).findViewById(R.id.fullname)).getText().toString());
        Switch calArrives = row(rows, 0).findViewById(R.id.arrivesSwitch);
        assertFalse(calArrives.isChecked());
        assertEquals("Arrives", calArrives.getText().toString());
        assertEquals("Leaves", ((Switch) row(rows, 0).findViewById(R.id.leavesSwitch)).getText().toString());
        // Each switch sends an update while a dialog shows, so the test waits for it to close
        // before the next click.
        calArrives.performClick();
        waitFor(() -> noDialog());
        row(rows, 1).findViewById(R.id.leavesSwitch).performClick();
        waitFor(() -> noDialog());
        List<User> members = serverMembers(gym.getId());
        // The server, not the switches, is checked first, and each user's pair is arrival then
        // leave.
        assertEquals("[true, false]", "[" + members.get(0).isArrivalPushEnabled() + ", " + members.get(0).isLeavePushEnabled() + "]");
        assertEquals("[false, true]", "[" + members.get(1).isArrivalPushEnabled() + ", " + members.get(1).isLeavePushEnabled() + "]");
        // The switches are checked after the server reply, once the rows show the new flags.
        waitFor(() -> ((Switch) row(rows, 0).findViewById(R.id.arrivesSwitch)).isChecked()
                && ((Switch) row(rows, 1).findViewById(R.id.leavesSwitch)).isChecked());

        // Bea's row recycled for Cal: showing Cal's flags must not toggle Bea's alerts
        Dialog before = ShadowDialog.getLatestDialog();
        // Binding position 0 into the holder at position 1 imitates a recycled row; the same
        // latest dialog means no new request started.
        PlaceUserAdapter adapter = (PlaceUserAdapter) ((RecyclerView) rows).getAdapter();
        adapter.onBindViewHolder(((RecyclerView) rows).findViewHolderForAdapterPosition(1), 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        members = serverMembers(gym.getId());
        // Bea's flags on the server are still arrival off and leave on.
        assertEquals("[false, true]", "[" + members.get(1).isArrivalPushEnabled() + ", " + members.get(1).isLeavePushEnabled() + "]");

        // The footer's delete removes the place and returns to the list.
        row(rows, 2).findViewById(R.id.delete).performClick();
        waitFor(() -> current(a) instanceof PlacesFragment);
        assertTrue(serverPlaces(g).isEmpty());
    }

    @Test
    public void editButtonOpensTheAddScreenInEditModeAndSavesChanges() {
        TestServer.signIn("+14155562031", "Dan");
        Room g = group("Park");
        Place park = place(g, "Lawn", 37.77, -122.45, 350, "Fell St");
        MainActivity a = open(null);
        View rows = view(drawerPlaces(a), R.id.recyclerView);
        waitFor(() -> placeRow(rows));
        row(rows, 0).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        ((View) view(current(a), R.id.edit)).performClick();
        waitFor(() -> current(a) instanceof AddPlaceFragment);
        AddPlaceFragment edit = (AddPlaceFragment) current(a);
        // The edit screen is filled from the place: name, address, and a progress equal to the 350
        // m radius.
        assertEquals("Lawn", ((EditText) view(edit, R.id.placeName)).getText().toString());
        assertEquals("Fell St", ((EditText) view(edit, R.id.address)).getText().toString());
        assertEquals(350, ((SeekBar) view(edit, R.id.seekBar)).getProgress());
        // Waits for the camera to reach the place, so the coordinates saved below come from the
        // place.
        waitFor(() -> edit.getMap() != null && edit.getMap().getCameraPosition().zoom == 15f);
        ((EditText) view(edit, R.id.placeName)).setText("Meadow");
        ((SeekBar) view(edit, R.id.seekBar)).setProgress(750);
        ((View) view(edit, R.id.save)).performClick();
        waitFor(() -> current(a) instanceof EditPlaceFragment);
        Place saved = serverPlaces(g).get(0);
        // The same id shows the place was updated rather than a new one created.
        assertEquals(park.getId(), saved.getId());
        assertEquals("Meadow", saved.getName());
        assertEquals("750", saved.getRadius());
        // Unchanged coordinates are stored as the same text they were created with,
        // String.valueOf(37.77).
        assertEquals("37.77", saved.getLatitude());
        assertEquals("-122.45", saved.getLongitude());
    }
}
