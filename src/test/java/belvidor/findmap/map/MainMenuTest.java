/*
 * Robolectric tests that drive the map screen's drawer of groups, its members bar and bottom feed
 * menu, member administration, member polling, feed item screens and sign out, all against the
 * shared test server. Each test signs users in, builds groups and positions through the server,
 * then opens the activity with the static helpers of MainScreenTest. The default SharedPreferences
 * act as the phone of whoever is signed in: a test saves one user's session, acts as another, and
 * puts the first back with use. Taps go either through performClick or through real touch events,
 * and the main looper is advanced by hand with idle, frames and settle.
 */
package belvidor.findmap.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.fragments.CreateGroupFragment;
import app.fragments.FeedsFragment;
import app.fragments.GroupMembersFragment;
import app.fragments.GroupSettingsFragment;
import app.fragments.InvitationCodeFragment;
import app.fragments.MainFragment;
import app.fragments.MyGroupsFragment;
import app.fragments.PlacesFragment;
import app.fragments.SettingsFragment;
import app.fragments.StationaryFragment;
import app.fragments.TripMapFragment;
import app.model.Room;
import app.model.User;
import belvidor.find_phone_friends.map.R;
import com.google.android.gms.maps.model.Marker;
import com.wunderlist.slidinglayer.SlidingLayer;
import connection.ApiClient;
import dorvevan.InviteMembersView;
import dorvevan.UserItemView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static belvidor.findmap.map.MainScreenTest.*;
import static org.junit.Assert.*;

/** The map screen's drawer of groups, its bottom menu of members and feed, and sign out. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** Draws the screen frame by frame for 600 ms, which moves the drawer's slide on. */
    private static void frames(MainActivity a) {
        // Each of the 40 rounds advances the main looper by 15 ms and then draws the whole window,
        // so 40 × 15 = 600 ms pass; work that only moves on when a frame is drawn keeps going.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            idle(15);
            a.getWindow().getDecorView().draw(frame);
        }
    }

    /** A finger's tap on the menu icon opens the drawer; its row at the position. */
    private static View drawerRow(MainActivity a, int position) {
        // Frames run first so the icon has been laid out and drawn before its place in the window
        // is read.
        frames(a);
        View icon = view(a, R.id.menuIcon);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // The tap goes to the decor view at the icon's centre in window coordinates. With dx 0,
        // touch sends only down and up, then idles 3000 ms.
        touch(a.getWindow().getDecorView(), at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f, 0);
        // Frames run again so the drawer's opening slide ends before isDrawerOpen is checked.
        frames(a);
        assertTrue(((DrawerLayout) view(a, R.id.drawerLayout)).isDrawerOpen(GravityCompat.START));
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // requested row must be on screen or this throws.
        return ((RecyclerView) view(a, R.id.groupsRecyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A negative row means the view is looked up in the map fragment itself, not in a drawer row.
     * After the click, the fragment in the container must be of the given class, and Back must
     * bring MainFragment back.
     */
    private static void opens(MainActivity a, int row, int id, Class<?> screen) {
        (row < 0 ? view(a, id) : drawerRow(a, row).findViewById(id)).performClick();
        idle(500);
        assertTrue(screen.isInstance(current(a)));
        a.onBackPressed();
        idle(500);
        assertTrue(current(a) instanceof MainFragment);
    }

    /** A tap on the member of the members bar named so, or on the invite tile for null. */
    private static void tap(MainActivity a, String name) {
        tile(a, name).performClick();
        idle(100);
    }

    private static View tile(MainActivity a, String name) {
        // The scroll view's first child is the row of tiles. Each returned tile is the first child
        // of the matching member or invite view, and that child is what gets clicked.
        ViewGroup bar = (ViewGroup) ((ViewGroup) view(a, R.id.customGroupMembersHorizontalScrollView)).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            // The first tile whose member's full name matches wins. If no tile matches, an
            // AssertionError ends the test.
            if (name == null ? v instanceof InviteMembersView
                    : v instanceof UserItemView && name.equals(((UserItemView) v).getMember().getFullname()))
                return ((ViewGroup) v).getChildAt(0);
        }
        throw new AssertionError("no tile " + name);
    }

    /** Selects the member and opens the menu on his details (the first row of its feed). */
    private static View details(MainActivity a, String name) {
        tap(a, name);
        SlidingLayer layer = view(a, R.id.bottomSlidingLayer);
        // The touch is only sent while the layer is closed. The y value subtracts the layer's
        // scroll, so it lands 10 px in from its shown edge.
        if (!layer.isOpened()) touch(layer, 20, -layer.getScrollY() + 10, 0);
        RecyclerView feed = view(a, R.id.feedsRecyclerView);
        // Row 0 of the feed turns into the details cell once a member is selected. Polling until
        // it exists avoids reading the earlier feed.
        TestServer.until(() -> feed.findViewHolderForAdapterPosition(0) != null
                && feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userDetailsCell) != null);
        return feed.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean admin(Room g, String name) {
        // The admin flag is read from the server's current member list, not from a local Room, so
        // it reflects changes made in other sessions.
        for (User u : members(g)) if (name.equals(u.getFullname())) return u.isAdmin();
        throw new AssertionError("not a member: " + name);
    }

    @Test
    public void drawerListsTheGroupsAndSelectingOneResetsMapAndMenu() {
        // Ann creates Alpha and then Beta. Bob joins only Beta and posts a position there, and
        // then Ann's saved session is put back.
        TestServer.signIn("+14155560010", "Ann");
        Room alpha = group("Alpha");
        Room beta = group("Beta");
        Map<String, ?> ann = session();
        TestServer.signIn("+14155560011", "Bob");
        join(beta);
        at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        use(ann);
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann");
        // Alpha, the group created first, starts out selected.
        assertEquals(alpha.getId(), selected(a).getId());
        // There are two groups but three items: one row per group plus a trailing row that holds
        // the groups, settings and sign-out entries used below.
        assertEquals(3, ((RecyclerView) view(a, R.id.groupsRecyclerView)).getAdapter().getItemCount());

        // A member is selected before the group changes, so the checks that follow show that the
        // switch clears that selection.
        details(a, "Ann");
        View betaRow = drawerRow(a, 1);
        assertEquals("Beta", text(betaRow, R.id.groupName));
        // picked while a poll of Alpha's members runs: Beta's members come and the overlay goes
        menu(a).loadGroupUsers(null);
        betaRow.findViewById(R.id.parentLayout).performClick();
        shows(a, "Ann", "Bob");
        assertEquals(View.GONE, menu(a).findViewById(R.id.loadingLayout).getVisibility());
        // no member is selected in the new group: the menu shows its whole feed, no member's details
        TestServer.until(() -> !menu(a).isFeedsLoading());
        idle(500);
        assertFalse(menu(a).hasSelectedUser());
        RecyclerView feed = view(a, R.id.feedsRecyclerView);
        // Only rows attached to the list are checked.
        for (int i = 0; i < feed.getChildCount(); i++) assertNull(feed.getChildAt(i).findViewById(R.id.userDetailsCell));
        row(feed, R.id.userName, "Bob");
        assertEquals(beta.getId(), selected(a).getId());
        // The choice is also stored under "selected_group", so it outlives the activity.
        assertEquals(beta.getId(), prefs().getString("selected_group", null));

        opens(a, 1, R.id.places, PlacesFragment.class);
        opens(a, 1, R.id.battery, GroupMembersFragment.class);
        opens(a, 1, R.id.feeds, FeedsFragment.class);
        opens(a, 1, R.id.preferences, GroupSettingsFragment.class);
        opens(a, 2, R.id.groups, MyGroupsFragment.class);
        opens(a, 2, R.id.settings, SettingsFragment.class);
        opens(a, -1, R.id.createGrp, CreateGroupFragment.class);
        // A join screen opened from the map hides Skip, unlike the join screen shown on the first
        // run.
        view(a, R.id.joinGrp).performClick();
        idle(500);
        assertEquals(View.GONE, current(a).getView().findViewById(R.id.skip).getVisibility());
        a.onBackPressed();
        shows(a, "Ann", "Bob");

        // the check icon flags its group, also when none is flagged
        for (Room g : a.getGroups()) g.setSharingPending(false);
        drawerRow(a, 0).findViewById(R.id.checkGroup).performClick();
        assertEquals(alpha.getId(), selected(a).getId());
    }

    @Test
    public void membersBarFocusesAMemberShowsItsDetailsAndTheInviteTileOpensTheCode() {
        TestServer.signIn("+14155560012", "Ann");
        Room g = group("Friends");
        Map<String, ?> ann = session();
        TestServer.signIn("+14155560013", "Bob");
        join(g);
        // Bob's id is read while his session is still in the preferences.
        String bob = me();
        at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        use(ann);
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann", "Bob");

        View cell = details(a, "Bob");
        assertEquals(bob, menu(a).getSelectedUserId());
        // The accuracy circle follows the focused member: its centre is Bob's latitude of 37.80.
        assertEquals(37.80, MainFragment.Companion.getAccuracyCircleOf(main(a)).getCenter().latitude, 1e-6);
        // "80%" comes from the fixed battery value "80" that at() sends for Bob.
        assertEquals("80%", text(cell, R.id.battery));
        assertTrue(text(cell, R.id.lastUpdated).startsWith(a.getString(R.string.last_updated)));
        // A second tap on the selected member clears the selection, and the selected id becomes
        // "-1".
        tap(a, "Bob");
        assertEquals("-1", menu(a).getSelectedUserId());
        // Bob chosen and cleared again while his feed loads: the whole group's feed shows
        TestServer.until(() -> !menu(a).isFeedsLoading());
        // Two clicks with no idle in between select Bob and clear him again before his feed has
        // loaded.
        tile(a, "Bob").performClick();
        tile(a, "Bob").performClick();
        TestServer.until(() -> !menu(a).isFeedsLoading());
        idle(500);
        row(view(a, R.id.feedsRecyclerView), R.id.userName, "Ann");
        // A null name picks the invite tile.
        tap(a, null);
        idle(500);
        assertTrue(current(a) instanceof InvitationCodeFragment);
    }

    @Test
    public void ownerMakesAMemberAdminAndRemovesAnother() {
        TestServer.signIn("+14155560018", "Ann");
        // Ann creates Crew and so is its owner. Bob and Carl then join and each posts a position.
        Room g = group("Crew");
        Map<String, ?> ann = session();
        for (String[] who : new String[][] {{"+14155560019", "Bob"}, {"+14155560020", "Carl"}}) {
            TestServer.signIn(who[0], who[1]);
            join(g);
            at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        }
        use(ann);
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann", "Bob", "Carl");

        View cell = details(a, "Bob");
        // Bob is not an admin yet, so his cell offers to add one.
        assertEquals(a.getString(R.string.add_administrator), text(cell, R.id.addRemoveAdmin));
        cell.findViewById(R.id.addRemoveAdmin).performClick();
        // The test polls the server until Bob's admin flag is set.
        TestServer.until(() -> admin(g, "Bob"));
        cell = details(a, "Carl");
        assertEquals(a.getString(R.string.remove_user), text(cell, R.id.deleteLabel));
        cell.findViewById(R.id.delete).performClick();
        // After the removal the map shows only Ann and Bob.
        shows(a, "Ann", "Bob");
    }

    @Test
    public void theOwnerCannotBeRemovedAndAnAdminCanLeave() {
        TestServer.signIn("+14155560021", "Bob");
        // Bob creates Band and owns it. Carl, Dan and Ann then join in that order, at latitudes
        // 37.79, 37.78 and 37.77 (37.79 − i/100).
        Room g = group("Band");
        at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        Map<String, ?> bob = session();
        String bobChat = chatId();
        String[] ids = new String[3];
        String[][] who = {{"+14155560022", "Carl"}, {"+14155560270", "Dan"}, {"+14155560023", "Ann"}};
        Map<String, ?> ann = null;
        for (int i = 0; i < 3; i++) {
            TestServer.signIn(who[i][0], who[i][1]);
            join(g);
            at(37.79 - i / 100.0, -122.42, System.currentTimeMillis(), "stationary");
            ids[i] = me();
            // The session is saved on every round, but only the last round's value, Ann's, is
            // kept.
            ann = session();
        }
        use(bob);
        // Bob makes Dan and Ann admins. Carl is left a plain member.
        for (int i = 1; i < 3; i++) { String id = ids[i]; TestServer.call(cb -> ApiClient.INSTANCE.addAdmin(g.getId(), id, cb)); }
        use(ann);
        MainActivity a = open(null, 37.78, -122.42);
        shows(a, "Bob", "Carl", "Dan", "Ann");

        // an admin only revokes another admin
        View cell = details(a, "Dan");
        assertEquals(a.getString(R.string.remove_administrator), text(cell, R.id.addRemoveAdmin));
        assertEquals(View.GONE, cell.findViewById(R.id.delete).getVisibility());
        cell = details(a, "Carl");
        assertEquals(a.getString(R.string.remove_user), text(cell, R.id.deleteLabel));
        // meanwhile Bob makes Carl admin and leaves, and Carl, the first admin, owns the group
        Map<String, ?> mine = session();
        use(bob);
        TestServer.call(cb -> ApiClient.INSTANCE.addAdmin(g.getId(), ids[0], cb));
        TestServer.call(cb -> ApiClient.INSTANCE.leaveGroup(g.getId(), bobChat, g.getRoomName(), cb));
        use(mine);
        // The delete control of the Carl cell shown earlier is tapped after the server change, and
        // the server's refusal arrives as an AlertDialog.
        cell.findViewById(R.id.delete).performClick();
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(a.getString(R.string.the_owner_cannot_be_removed_from_the_group),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Ann's own cell offers to leave the group. Leaving her only group empties the group list
        // and hides the menu.
        cell = details(a, "Ann");
        assertEquals(a.getString(R.string.leave_group), text(cell, R.id.deleteLabel));
        cell.findViewById(R.id.delete).performClick();
        TestServer.until(() -> a.getGroups().isEmpty() && menu(a).getVisibility() == View.GONE);
    }

    @Test
    public void pollingOfTheMembersGoesOnAfterAFailedPoll() {
        TestServer.signIn("+14155560014", "Bob");
        Room g = group("Runners");
        at(37.80, -122.41, System.currentTimeMillis(), "stationary");
        Map<String, ?> bob = session();
        TestServer.signIn("+14155560015", "Ann");
        join(g);
        String ann = me();
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        // The key is removed before the session is saved, so the saved session lacks it as well.
        prefs().edit().remove("realtime_auto_refresh_update").commit();
        Map<String, ?> mine = session();
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Bob", "Ann");

        // Bob takes Ann out: the next poll fails; she joins again and Bob moves
        use(bob);
        // Bob removes Ann from the group.
        TestServer.call(cb -> ApiClient.INSTANCE.removeUserFromGroup(g.getId(), ann, g.getRoomName(), cb));
        use(mine);
        // The looper is advanced 30 s of main-looper time, and settle gives work on other threads
        // real time to post its results back.
        idle(30000);
        settle();
        // Ann joins again with her own chat id, because her session is the one in the preferences.
        join(g);
        use(bob);
        at(37.81, -122.41, System.currentTimeMillis(), "stationary");
        use(mine);
        idle(30000);
        // The test passes once Bob's marker shows his new latitude of 37.81, which means polling
        // went on after the failed poll.
        TestServer.until(() -> {
            for (Marker m : MainFragment.Companion.getMarkersOf(main(a)))
                if (m.getTitle().equals("Bob") && Math.abs(m.getPosition().latitude - 37.81) < 1e-6) return true;
            return false;
        });
    }

    @Test
    public void feedItemsOfTheMenuOpenTheirMaps() {
        // The positions start ten minutes back: two driving fixes one minute apart, then
        // stationary fixes at two and five minutes.
        long t = System.currentTimeMillis() - 600000;
        TestServer.signIn("+14155560016", "Ann");
        group("Drivers");
        at(37.70, -122.40, t, "automotive");
        at(37.72, -122.41, t + 60000, "automotive");
        at(37.72, -122.41, t + 120000, "stationary");
        at(37.72, -122.41, t + 300000, "stationary");
        MainActivity a = open(null, 37.72, -122.41);
        shows(a, "Ann");
        RecyclerView feed = view(a, R.id.feedsRecyclerView);
        SlidingLayer layer = view(a, R.id.bottomSlidingLayer);
        // The bottom layer is opened so the feed list is laid out.
        touch(layer, 20, -layer.getScrollY() + 10, 0);
        TestServer.until(() -> feed.getAdapter().getItemCount() >= 3);
        for (Class<?> screen : new Class<?>[] {StationaryFragment.class, TripMapFragment.class}) {
            RecyclerView list = view(a, R.id.feedsRecyclerView);
            TestServer.until(() -> list.getChildCount() >= 3);
            // For each screen, the loop clicks the first feed row whose adapter view type equals
            // the value chosen here.
            int type = screen == TripMapFragment.class ? 1 : 4;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                if (list.getAdapter().getItemViewType(i) == type) {
                    list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.parentLayout).performClick();
                    break;
                }
            idle(500);
            assertTrue(screen.isInstance(current(a)));
            a.onBackPressed();
            shows(a, "Ann");
            // The layer is opened again after Back in case it came back closed, so the next round
            // finds the rows.
            SlidingLayer l = view(a, R.id.bottomSlidingLayer);
            if (!l.isOpened()) touch(l, 20, -l.getScrollY() + 10, 0);
        }
    }

    @Test
    public void signOutEndsTheSessionOnTheServerAndOpensLogin() {
        TestServer.signIn("+14155560017", "Ann");
        Room g = group("Home");
        at(37.77, -122.42, System.currentTimeMillis(), "stationary");
        Map<String, ?> ann = session();
        MainActivity a = open(null, 37.77, -122.42);
        shows(a, "Ann");
        // With a single group, row 1 is the trailing row, which holds sign out.
        drawerRow(a, 1).findViewById(R.id.signOut).performClick();
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        TestServer.until(() -> app.peekNextStartedActivity() != null);
        Intent login = app.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The intent's flags must be exactly CLEAR_TASK and NEW_TASK, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertNull(prefs().getString("user", null));
        // Putting the old session back and calling the server with it checks the server side: the
        // request returns the asserted error code instead of data.
        use(ann);
        assertEquals(Integer.valueOf(1009), TestServer.call(cb -> ApiClient.INSTANCE.getGroupUsers(g.getId(), cb)).getError().getCode());
    }

    /**
     * Fifty rounds each run the main-looper tasks that are already due and then sleep 20 ms of
     * real time, about 1 s in all, so results posted from other threads get run. An interrupt
     * fails the test.
     */
    static void settle() {
        for (int i = 0; i < 50; i++) {
            idle(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
