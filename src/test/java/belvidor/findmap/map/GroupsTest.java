/*
 * Robolectric tests of MainActivity's group screens against TestServer: create, join, the paged My
 * Groups list with swipe and drag, settings, battery alerts and the invitation code. start() signs
 * a number in and builds the activity; create() and serverGroups() call ApiClient as the signed-in
 * user, so tests can compare what a screen shows with what the server holds. current() idles the
 * main looper before each fragment lookup, so view() and click() always see finished transactions.
 * Touches are sent as MotionEvents with the looper idled between them, so RecyclerView's swipe and
 * drag handling sees time pass.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import adapters.BatteryUserAdapter;
import adapters.GroupAdapter;
import app.fragments.CreateGroupFragment;
import app.fragments.GroupSettingsFragment;
import app.fragments.InvitationCodeFragment;
import app.fragments.JoinGroupFragment;
import app.fragments.MainFragment;
import app.fragments.MyGroupsFragment;
import app.model.Chat;
import app.model.GroupPage;
import app.model.GroupResponse;
import app.model.Room;
import app.model.User;
import belvidor.find_phone_friends.map.R;
import com.goodiebag.pinview.Pinview;
import com.google.gson.Gson;
import connection.ApiClient;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Create, join and manage groups, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Set by start(); every test calls start() before using the helpers that read it.
     */
    private MainActivity activity;

    /** Signs the number in and opens MainActivity as on the first run (the join screen). */
    private void start(String number) {
        // The display name is "User " plus the number's last four characters, e.g. "+14155561001"
        // gives "User 1001".
        TestServer.signIn(number, "User " + number.substring(number.length() - 4));
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A sticky battery broadcast at level 80, present for any battery lookup the activity
        // makes while it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The signed-in user's chat identifier, as the screens read it. */
    private static String chatId() {
        // The "chat" preference holds a JSON string, parsed with Gson into a Chat to get its
        // identifier.
        return new Gson().fromJson((String) AppUtilsKt.getPreference(RuntimeEnvironment.getApplication(), "chat", false),
                Chat.class).getIdentifier();
    }

    private static Room create(String name) {
        String chat = chatId();
        // Uses the chat id read above as the group owner; the created Room comes from the server's
        // answer.
        return (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup(name, chat, true, cb)).getData();
    }

    /** The signed-in user's groups on the server, in his order. */
    private static List<Room> serverGroups() {
        // Only the "0" page is read, so this lists the first page of the user's groups.
        return ((GroupPage) TestServer.call(cb -> ApiClient.INSTANCE.listUserGroups("0", cb)).getData()).getGroups();
    }

    private static List<String> names(List<Room> groups) {
        List<String> out = new ArrayList<>();
        // Null groups stay as null entries, so a gap shows in the printed list.
        for (Room g : groups) out.add(g == null ? null : g.getName());
        return out;
    }

    /** The group picked on the map: what the drawer's and menu's screens open for. */
    private void select(Room group) {
        // Replaces the activity's groups with a one-item list holding this group, with sharing
        // marked pending; the settings, battery and invitation screens opened afterwards work on
        // it.
        group.setSharingPending(true);
        List<Room> groups = new ArrayList<>();
        groups.add(group);
        activity.setGroups(groups);
    }

    private Fragment current() {
        // Runs pending main-looper work first so a fragment change started by the last action is
        // in place.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // An unchecked cast to the caller's type; a wrong id fails with ClassCastException at the
        // caller's assignment.
        return (T) current().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialogShown() {
        // Waits until the latest dialog is an AlertDialog that is showing.
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(Pinview pin, String code) {
        // Fills the Pinview one digit per child EditText, in order; the code must not be longer
        // than the Pinview's child count.
        for (int i = 0; i < code.length(); i++) ((EditText) pin.getChildAt(i)).setText(code.substring(i, i + 1));
    }

    private static void touch(RecyclerView rv, long down, int action, float x, float y) {
        // Every event shares the gesture's down time and takes the current uptime as its event
        // time; the 20 ms idle afterwards advances the clock so successive moves are spaced in
        // time.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** A finger from (x, y) by (dx, dy) in steps; then the release animation runs out. */
    private static void gesture(RecyclerView rv, float x, float y, float dx, float dy, int steps) {
        long down = SystemClock.uptimeMillis();
        touch(rv, down, MotionEvent.ACTION_DOWN, x, y);
        // A one-pixel nudge in the direction of travel comes before the stepped moves.
        touch(rv, down, MotionEvent.ACTION_MOVE, x + Math.signum(dx), y + Math.signum(dy));
        // Equal steps toward the end point; dx = −384 in 4 steps moves to −96, −192, −288 and
        // −384.
        for (int i = 1; i <= steps; i++) touch(rv, down, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        touch(rv, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        // Two seconds of idling let the release animation finish before anything is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private RecyclerView list() {
        RecyclerView rv = view(R.id.recyclerView);
        // 100 ms of idling lets pending layout and binding run before the caller reads rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return rv;
    }

    private List<Room> shown() {
        // Leaves out the footer row that getItemCount counts, so 20 groups with a loading footer
        // give 21 items but 20 here.
        return ((GroupAdapter) list().getAdapter()).getGroupsWithoutFooter();
    }

    /** The group names as the rows show them, top to bottom. */
    private static String onScreen(RecyclerView rv) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        // Sorted by top because, after moves, child index order need not match the order rows are
        // drawn in.
        rows.sort(Comparator.comparingInt(View::getTop));
        List<String> out = new ArrayList<>();
        for (View row : rows) out.add(((TextView) row.findViewById(R.id.groupName)).getText().toString());
        return out.toString();
    }

    private void swipeLeft(int position) {
        RecyclerView rv = list();
        View row = rv.getLayoutManager().findViewByPosition(position);
        // Starts at 90% of the list width at the row's vertical middle and drags left by 80% of
        // the width in four steps.
        gesture(rv, rv.getWidth() * 0.9f, row.getTop() + row.getHeight() / 2f, -rv.getWidth() * 0.8f, 0, 4);
    }

    @Test
    public void createFromJoinScreenThenSkipToMapWhichLoadsIt() {
        start("+14155561001");
        assertTrue(current() instanceof JoinGroupFragment);
        click(R.id.create);
        assertTrue(current() instanceof CreateGroupFragment);
        EditText name = view(R.id.groupName);
        Button create = view(R.id.createGroup);
        // The button stays disabled for an empty or blank name.
        assertFalse(create.isEnabled());
        name.setText("   ");
        assertFalse(create.isEnabled());
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Enter on a blank name must neither open a dialog nor leave the screen.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(current() instanceof CreateGroupFragment);
        // Surrounding spaces are accepted; the server list below shows the name trimmed to
        // "Hikers".
        name.setText(" Hikers ");
        assertTrue(create.isEnabled());
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestServer.until(() -> current() instanceof JoinGroupFragment);
        assertTrue(activity.isOpen());
        assertEquals("[Hikers]", names(serverGroups()).toString());
        // Skip leaves the join screen for the map, which then loads the new group into the
        // activity.
        click(R.id.skip);
        TestServer.until(() -> current() instanceof MainFragment && !activity.getGroups().isEmpty());
        assertEquals("[Hikers]", names(activity.getGroups()).toString());
    }

    @Test
    public void serverDownOffersRetryUntilCancelled() {
        start("+14155561002");
        click(R.id.create);
        ((EditText) view(R.id.groupName)).setText("Later");
        Runnable up = TestServer.down();
        try {
            click(R.id.createGroup);
            AlertDialog retry = dialogShown();
            assertEquals(activity.getString(R.string.please_check_your_internet_connection), message(retry));
            // Retry sends the request again while the server is still down, so a new failing
            // dialog replaces the first.
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.until(() -> ShadowDialog.getLatestDialog() != retry && ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // Cancel keeps the user on the create screen with the name entered.
            dialogShown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(current() instanceof CreateGroupFragment);
            assertFalse(activity.isOpen());
        } finally {
            up.run();
        }
    }

    @Test
    public void joinByCodeSaysWrongCodeAndAlreadyJoined() {
        TestServer.signIn("+14155561003", "Owner");
        String code = create("Club").getCode();
        start("+14155561004");
        Pinview pin = view(R.id.pinview);
        assertEquals(View.VISIBLE, view(R.id.skip).getVisibility());
        // Changes only the first digit, adding one modulo 10, e.g. "4821" becomes "5821"; this
        // needs the code to start with a digit.
        String wrong = (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
        type(pin, wrong);
        AlertDialog dialog = dialogShown();
        assertEquals(activity.getString(R.string.the_code_you_entered_is_incorrect), message(dialog));
        // After a wrong code the Pinview is emptied for the next try.
        assertEquals("", pin.getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(pin, code);
        // first run: the join screen was offered with Skip, so a join goes on to the map
        TestServer.until(() -> current() instanceof MainFragment);
        assertEquals("[Club]", names(serverGroups()).toString());

        // Reopened from the map, so Skip is hidden; joining the same group again must give the
        // already-joined message.
        activity.showJoinGroupFragment(true);
        assertTrue(current() instanceof JoinGroupFragment);
        assertEquals(View.GONE, view(R.id.skip).getVisibility());
        type(pin = view(R.id.pinview), code);
        dialog = dialogShown();
        assertEquals(activity.getString(R.string.you_already_joined_this_group), message(dialog));
        assertEquals("", pin.getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.back);
        assertTrue(current() instanceof MainFragment);
    }

    @Test
    public void myGroupsPagesWithLoadingRowAndShowsEmptyState() {
        start("+14155561005");
        activity.showMyGroupsFragment();
        TestServer.until(() -> view(R.id.noGroupsLayout).getVisibility() == View.VISIBLE);
        // With no groups, Edit does not show the Done button.
        click(R.id.edit);
        assertEquals(View.GONE, view(R.id.done).getVisibility());
        click(R.id.add);
        assertTrue(current() instanceof CreateGroupFragment);
        click(R.id.back);
        TestServer.until(() -> current() instanceof MyGroupsFragment);

        // Twenty-one groups named G01 to G21, one more than the first page shows.
        for (int i = 1; i <= 21; i++) create(String.format("G%02d", i));
        // Leaving and reopening the screen makes it load again with the new groups.
        activity.onBackPressed();
        activity.showMyGroupsFragment();
        TestServer.until(() -> current() instanceof MyGroupsFragment && shown().size() == 20);
        RecyclerView rv = list();
        assertEquals(21, rv.getAdapter().getItemCount());
        // The 21st item, view type 1, is the loading footer after the first 20 groups.
        assertEquals(1, rv.getAdapter().getItemViewType(20));
        assertEquals(View.GONE, view(R.id.noGroupsLayout).getVisibility());
        // Scrolling to the footer loads the next page: the footer is replaced by G21, so the count
        // stays 21.
        rv.smoothScrollToPosition(20);
        TestServer.until(() -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return shown().size() == 21; });
        assertEquals(21, rv.getAdapter().getItemCount());
        assertEquals("G21", shown().get(20).getName());
        // The activity's own group list also picks up the second page.
        assertEquals(21, activity.getGroups().size());
    }

    @Test
    public void swipeDeletesOwnGroupOrLeavesAnotherAfterConfirming() {
        TestServer.signIn("+14155561006", "Owner");
        String code = create("Theirs").getCode();
        start("+14155561007");
        String me = chatId();
        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(code, me, cb));
        // The joined group comes first and the user's own group second, as the list below shows.
        create("Mine");
        activity.showMyGroupsFragment();
        TestServer.until(() -> current() instanceof MyGroupsFragment && shown().size() == 2);
        assertEquals("[Theirs, Mine]", names(shown()).toString());

        // Swiping the user's own group asks to delete it.
        swipeLeft(1);
        AlertDialog dialog = dialogShown();
        assertEquals(activity.getString(R.string.are_you_sure_you_want_to_delete_this_group), message(dialog));
        assertEquals(activity.getString(R.string.delete), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[Theirs, Mine]", names(shown()).toString());
        // After cancel, the swiped row slides back to translationX 0 and stays in the list.
        assertEquals(0f, list().getLayoutManager().findViewByPosition(1).getTranslationX(), 0f);
        swipeLeft(1);
        dialogShown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.until(() -> shown().size() == 1);
        assertEquals("[Theirs]", names(serverGroups()).toString());

        // Swiping a group owned by someone else asks to leave it instead.
        swipeLeft(0);
        dialog = dialogShown();
        assertEquals(activity.getString(R.string.are_you_sure_you_want_to_leave_this_group), message(dialog));
        assertEquals(activity.getString(R.string.leave), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving the last group shows the empty state.
        TestServer.until(() -> shown().isEmpty() && view(R.id.noGroupsLayout).getVisibility() == View.VISIBLE);
        assertTrue(activity.isOpen());
        assertTrue(serverGroups().isEmpty());
    }

    @Test
    public void dragInEditModeThenDoneSavesTheMovedOrder() {
        start("+14155561008");
        for (String n : new String[]{"A", "B", "C", "D"}) create(n);
        activity.showMyGroupsFragment();
        TestServer.until(() -> current() instanceof MyGroupsFragment && shown().size() == 4);
        click(R.id.edit);
        assertEquals(View.VISIBLE, view(R.id.done).getVisibility());
        RecyclerView rv = list();
        // The drag handle shows only in edit mode.
        View row = rv.getLayoutManager().findViewByPosition(0), handle = row.findViewById(R.id.drag);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // A down by two rows in one quick move, then D up by one row
        gesture(rv, handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, row.getHeight() * 2.3f, 1);
        // Both the drawn order and the adapter order must show the move.
        assertEquals("[B, C, A, D]", onScreen(rv));
        assertEquals("[B, C, A, D]", names(shown()).toString());
        row = rv.getLayoutManager().findViewByPosition(3);
        // Reuses the first row's handle x, since every row's handle sits in the same column; D
        // moves up 1.3 rows in three steps, ending above A.
        gesture(rv, handle.getLeft() + handle.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, -row.getHeight() * 1.3f, 3);
        assertEquals("[B, C, D, A]", names(shown()).toString());
        click(R.id.done);
        // Done sends the new order to the server and updates the activity's groups to match.
        TestServer.until(() -> names(activity.getGroups()).toString().equals("[B, C, D, A]"));
        assertEquals(View.GONE, view(R.id.done).getVisibility());
        assertEquals("[B, C, D, A]", names(serverGroups()).toString());
    }

    @Test
    public void settingsSaveSwitchesAndPickedSpeedLimit() {
        start("+14155561009");
        select(create("Family"));
        activity.showPreferencesFragment();
        Switch location = view(R.id.locationSwitch), visible = view(R.id.visibilitySwitch);
        assertTrue(location.isChecked() && visible.isChecked());
        assertTrue(((Switch) view(R.id.speedLimitSwitch)).isChecked() && ((Switch) view(R.id.accidentSwitch)).isChecked());
        // A new group opens with every switch on and a 120 Km limit.
        assertEquals("120Km", ((TextView) view(R.id.speedLimit)).getText().toString());
        click(R.id.locationSwitch);
        click(R.id.accidentSwitch);
        click(R.id.speedLimit);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("speedLimitsDialogFragment");
        RecyclerView limits = picker.getView().findViewById(R.id.recyclerView);
        // Scrolls the picker and idles so the holder at position 4 is bound before the tap.
        limits.scrollToPosition(4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        limits.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Picking a limit closes the picker and shows "50Km".
        assertFalse(picker.isAdded());
        assertEquals("50Km", ((TextView) view(R.id.speedLimit)).getText().toString());
        click(R.id.save);
        TestServer.until(() -> !(current() instanceof GroupSettingsFragment));
        assertTrue(activity.isOpen());
        Room saved = serverGroups().get(0);
        assertEquals("50", saved.getSpeedLimit());
        assertFalse(saved.isLocationSharing());
        assertFalse(saved.isAccidentPushEnabled());
        // The untouched switches stay on when saved.
        assertTrue(saved.isSpeedPushEnabled() && saved.isVisible());
    }

    @Test
    public void groupWithoutSpeedLimitOpensPickerAndSaves() {
        start("+14155561010");
        Room group = create("Plain");
        // A Room built from JSON with only id and name, so it carries no speed limit for the
        // screen to show.
        select(new Gson().fromJson("{\"id\":\"" + group.getId() + "\",\"name\":\"Plain\"}", Room.class));
        activity.showPreferencesFragment();
        click(R.id.speedLimit);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("speedLimitsDialogFragment");
        // Tapping the limit opens the picker; dismissing it without a pick leaves the limit that
        // is saved as "120".
        assertTrue(picker.getDialog().isShowing());
        picker.dismiss();
        click(R.id.save);
        TestServer.until(() -> !(current() instanceof GroupSettingsFragment));
        assertEquals("120", serverGroups().get(0).getSpeedLimit());
    }

    @Test
    public void batteryAlertSwitchShowsServerState() {
        TestServer.signIn("+14155561011", "Owner");
        String code = create("Team").getCode();
        start("+14155561012");
        String me = chatId();
        select(((GroupResponse) TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(code, me, cb)).getData()).getGroup());
        activity.showBatteryFragment();
        TestServer.until(() -> current() != null && list().getChildCount() == 2);
        BatteryUserAdapter adapter = (BatteryUserAdapter) list().getAdapter();
        // The battery list's order is not fixed, so the owner's index is found by name.
        int i = adapter.getBatteryUsers().get(0).getFullname().equals("Owner") ? 0 : 1;
        User owner = adapter.getBatteryUsers().get(i);
        Switch alert = list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.enableBatteryAlert);
        assertFalse(alert.isChecked());
        alert.performClick();
        // Waits on the adapter's own User object, which the server's answer updates in place.
        TestServer.until(owner::isBatteryPushEnabled);
        assertTrue(((Switch) list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.enableBatteryAlert)).isChecked());
        // the server's flag changes behind the screen: the next tap shows what the server says
        String group = activity.getGroups().get(0).getId();
        TestServer.call(cb -> ApiClient.INSTANCE.enableDisableGroupUserPush(group, owner.getId(), cb));
        alert = list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.enableBatteryAlert);
        alert.performClick();
        // The switch flips off at once on the tap.
        assertFalse(alert.isChecked());
        TestServer.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Once the progress dialog closes, the owner's flag and the switch are both on again.
        assertTrue(owner.isBatteryPushEnabled());
        assertTrue(((Switch) list().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.enableBatteryAlert)).isChecked());
    }

    @Test
    public void invitationCodeShownSentAndCopied() {
        start("+14155561013");
        Room group = create("Friends");
        select(group);
        activity.showInvitationCodeFragment();
        TestServer.until(() -> ((TextView) view(R.id.invitationCode)).getText().toString().equals(group.getCode()));
        click(R.id.sendCode);
        // Send starts a chooser whose wrapped intent carries the code as EXTRA_TEXT.
        Intent chooser = ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(group.getCode(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.copyCode);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the code on the clipboard and shows a toast.
        assertEquals(group.getCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clip_board), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitationCodeAnsweredAfterLeavingTheScreenIsIgnored() {
        start("+14155561018");
        select(create("Late"));
        // Holding the server object's monitor keeps it from answering until the screen has been
        // left.
        synchronized (TestServer.get()) { // the server answers only after the user went back
            activity.showInvitationCodeFragment();
            assertTrue(current() instanceof InvitationCodeFragment);
            activity.onBackPressed();
            assertFalse(current() instanceof InvitationCodeFragment);
        }
        // Once the late answer arrives the progress dialog must still be dismissed, with no crash
        // from the screen that is gone.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        TestServer.until(() -> !progress.isShowing());
    }

    @Test
    public void invitationCodeOfAGoneGroupOffersRetryAndCancelGoesBack() {
        start("+14155561014");
        Room group = create("Gone");
        select(group);
        // The group is deleted on the server first, so the invitation code request for it fails.
        TestServer.call(cb -> ApiClient.INSTANCE.deleteGroup(group.getId(), group.getRoomName(), cb));
        activity.showInvitationCodeFragment();
        assertTrue(current() instanceof InvitationCodeFragment);
        AlertDialog dialog = dialogShown();
        assertEquals(activity.getString(R.string.please_check_your_internet_connection), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the failure dialog leaves the invitation screen and lands on the join screen.
        assertTrue(current() instanceof JoinGroupFragment);
    }
}
