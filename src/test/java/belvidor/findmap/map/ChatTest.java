/*
 * Tests group chat end to end, with member A's MainActivity under Robolectric and member B as a
 * ChatClientWrapper connected with B's chat token against the test server. twoMembers signs in B,
 * who creates the group, and then A, who joins it, so A's credentials are the ones left in the
 * preferences. bobOnline connects B's client and collects what B hears into bobGot. Each test
 * opens the chat from the main screen, then checks the adapter's messages, the rendered rows, what
 * B receives and the read state of the group.
 */
package belvidor.findmap.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import adapters.MessageAdapter;
import app.fragments.ChatFragment;
import app.model.AppSettings;
import app.model.ChannelHolder;
import app.model.Comment;
import app.model.GroupPage;
import app.model.Room;
import belvidor.find_phone_friends.map.R;
import com.google.gson.Gson;
import connection.ApiClient;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import pushnotification.MyFirebaseMessagingService;
import utilities.AppUtilsKt;
import utilities.ChatClientWrapper;
import utilities.ChatManager;
import utilities.ConnectionCallbacks;

import static org.junit.Assert.*;

/** Group chat: member A's app on screen, member B's app as the app's chat classes with B's chat token. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Room room;
    private AppSettings bob, ann;
    private ChatClientWrapper bobApp;
    private ChannelHolder bobChannel;
    /**
     * Every message B's channel listener delivers, in order of arrival, including B's own
     * messages.
     */
    private final List<Comment> bobGot = new ArrayList<>();

    /** Each test runs as a fresh process: no chat manager of another test's activity. */
    @Before
    @After
    public void freshChatManager() throws Exception {
        // A new test instance has bobApp null during @Before, so only the @After run shuts B's
        // client down.
        if (bobApp != null) bobApp.shutdown();
        TestServer.freshChat();
    }

    /** B signs in and creates a group, A signs in and joins it: the prefs are A's. */
    private void twoMembers(String digit) {
        twoMembers(digit, null);
    }

    private void twoMembers(String digit, Bitmap bobPicture) {
        // The digit keeps accounts apart between tests: "3" gives B +14155564301 and A
        // +14155564302.
        bob = TestServer.signIn("+14155564" + digit + "01", "Bob");
        if (bobPicture != null)
            bob = (AppSettings) TestServer.call(cb -> ApiClient.INSTANCE.updateUserProfile("Bob", null, bobPicture, cb)).getData();
        room = (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Hikers", bob.getChat().getIdentifier(), true, cb)).getData();
        ann = TestServer.signIn("+14155564" + digit + "02", "Ann");
        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(room.getCode(), ann.getChat().getIdentifier(), cb));
    }

    /** B's app connects with B's chat token and listens to the group's channel. */
    private void bobOnline() {
        String annChat = (String) AppUtilsKt.getPreference(app, "chat", false);
        // The chat preference holds B's chat settings only while B's client is built and connects,
        // and A's value is restored before the activity starts.
        AppUtilsKt.putPreference(app, "chat", new Gson().toJson(bob.getChat()));
        bobApp = new ChatClientWrapper(app);
        boolean[] ready = {false};
        bobApp.connect(true, new ConnectionCallbacks.ConnectionCallback() {
            public void onReady() { ready[0] = true; }
            public void onReconnected() { }
        });
        AppUtilsKt.putPreference(app, "chat", annChat);
        // The channel is fetched only after onReady has fired.
        TestServer.until(() -> ready[0]);
        bobApp.getChannel(room.getRoomName(), new ChatManager.ChannelFetchCallback() {
            public void onChannelReady(ChannelHolder channel) { bobChannel = channel; }
            public void onChannelError() { }
        });
        TestServer.until(() -> bobChannel != null);
        bobApp.addChannelListener(bobChannel, new ChatManager.ChannelEventListener() {
            public void onMessageReceived(Comment message) { bobGot.add(message); }
            public void onMemberJoined(String identity) { }
            public void onMemberLeft(String identity) { }
            public void onTypingStarted() { }
            public void onTypingEnded() { }
        });
    }

    private void bobSays(String text) {
        String[] sent = {null};
        // onSendError is ignored, so the wait below ends only after a successful send.
        bobApp.sendMessage(bobChannel, text, new ChatManager.SendMessageCallback() {
            public void onMessageSent(String message) { sent[0] = message; }
            public void onSendError(int code) { }
        });
        TestServer.until(() -> sent[0] != null);
    }

    private MainActivity startMain(Intent intent) {
        ShadowApplication shadow = Shadow.extract(app);
        shadow.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The join-group screen is switched off so that setup lands on the main screen with the
        // group selected.
        AppUtilsKt.putPreferenceTyped(app, "should show join group screen", false, JvmClassMappingKt.getKotlinClass(Boolean.class));
        // the device's part: high-accuracy location mode, a sticky battery broadcast
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static View main(MainActivity activity, int id) {
        return current(activity).getView().findViewById(id);
    }

    private static boolean mainShows(MainActivity activity, int id) {
        View view = current(activity).getView();
        // This check guards against a fragment whose view is not created yet, as happens during
        // the switch back from the chat.
        return view != null && view.findViewById(id) != null && view.findViewById(id).isShown();
    }

    /** Waits for the chat client and the selected group (the chat button is enabled), then opens the chat. */
    private static ChatFragment openChat(MainActivity activity) {
        TestServer.until(() -> main(activity, R.id.chatButton).isEnabled() && main(activity, R.id.chatButton).isShown());
        main(activity, R.id.chatButton).performClick();
        return chatOn(activity);
    }

    private static ChatFragment chatOn(MainActivity activity) {
        TestServer.until(() -> current(activity) instanceof ChatFragment);
        ChatFragment chat = (ChatFragment) current(activity);
        // The history has loaded once the list holds messages or the empty-state layout shows;
        // then the channel must be set before live messages are heard.
        TestServer.until(() -> messages(chat).size() > 0 || chat.getView().findViewById(R.id.noMessagesLayout).isShown());
        TestServer.until(() -> listening(chat));
        return chat;
    }

    /** The chat hears messages sent after its channel is fetched, which runs beside the history's load. */
    private static boolean listening(ChatFragment chat) {
        try {
            // The private field is read by reflection, and renaming it turns every chat test into
            // an AssertionError.
            java.lang.reflect.Field channel = ChatFragment.class.getDeclaredField("channel");
            channel.setAccessible(true);
            return channel.get(chat) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(ChatFragment chat) {
        return chat.getView().findViewById(R.id.recyclerView);
    }

    private static List<Comment> messages(ChatFragment chat) {
        return ((MessageAdapter) list(chat).getAdapter()).getMessages();
    }

    /** The row at an adapter position, once the list is laid out. */
    private static View row(ChatFragment chat, int position) {
        list(chat).scrollToPosition(position);
        // After 100 ms of looper time the RecyclerView has laid out and bound the row; if it has
        // not, findViewHolderForAdapterPosition returns null and this line throws.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chatMessageToSend)).setText(text);
        chat.getView().findViewById(R.id.send).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoMembersExchangeMessages() {
        twoMembers("0", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        String bobPicture = bob.getUser().getProfilePic();
        assertNotNull(bobPicture);
        bobOnline();
        MainActivity activity = startMain(new Intent());
        ChatFragment chat = openChat(activity);
        assertEquals("Hikers", ((TextView) chat.getView().findViewById(R.id.groupNameTextView)).getText().toString());
        assertTrue(chat.getView().findViewById(R.id.noMessagesLayout).isShown());

        // B sends URL-encoded text, and A's row shows it decoded.
        bobSays(AppUtilsKt.urlEncode("Hi Ann, where are you?"));
        TestServer.until(() -> messages(chat).size() == 1);
        Comment got = messages(chat).get(0);
        assertEquals(bob.getUser().getId(), got.getUserId());
        assertEquals(bobPicture, got.getUserProfilePicOrDefault());
        assertFalse(chat.getView().findViewById(R.id.noMessagesLayout).isShown());
        View row = row(chat, 0);
        assertEquals("Bob", shown(row, R.id.userName));
        assertEquals("Hi Ann, where are you?", shown(row, R.id.message));
        assertFalse(row.findViewById(R.id.resend).isShown());

        type(chat, " At the lake ");
        // A's message is in the list as soon as send is clicked, before B has heard it.
        assertEquals(2, messages(chat).size());
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.chatMessageToSend)).getText().toString());
        // The surrounding spaces are trimmed, and the server and B receive the encoded text
        // "At%20the%20lake".
        assertEquals("At the lake", shown(row(chat, 1), R.id.message));
        // B's count reaches 2 because B's own greeting is delivered to B as well.
        TestServer.until(() -> bobGot.size() == 2);
        Comment annSaid = bobGot.get(1);
        assertEquals(ann.getUser().getId(), annSaid.getUserId());
        assertEquals("Ann", annSaid.getUserFullname());
        assertEquals("At%20the%20lake", annSaid.getText());
        // A's own message coming back on the channel does not add a second row.
        assertEquals(2, messages(chat).size());
    }

    @Test
    public void historyPagesBackToTheOldestWhenScrolledToTheTop() {
        twoMembers("1");
        bobOnline();
        for (int i = 1; i <= 25; i++) bobSays("m" + i);
        MainActivity activity = startMain(new Intent());
        ChatFragment chat = openChat(activity);
        // The first page holds the newest 20 of 25 messages, m6 to m25, and one extra adapter item
        // is the load-more row.
        assertEquals(20, messages(chat).size());
        assertEquals("m6", messages(chat).get(0).getText());
        assertEquals("m25", messages(chat).get(19).getText());
        assertEquals(21, list(chat).getAdapter().getItemCount()); // the load-more row on top

        bobSays("live");
        TestServer.until(() -> messages(chat).size() == 21);
        // 21 messages plus the load-more row give 22 items.
        assertEquals(22, list(chat).getAdapter().getItemCount()); // older pages still to load

        RecyclerView list = list(chat);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        // Dragging from y 50 to 4000 scrolls the list to its top, which loads the older page.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 4000, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 4000, 0));
        TestServer.until(() -> messages(chat).size() == 26);
        List<String> texts = new ArrayList<>();
        for (Comment m : messages(chat)) texts.add(m.getText());
        assertEquals("m1", texts.get(0));
        assertEquals("m25", texts.get(24));
        assertEquals("live", texts.get(25));
        // m1 to m25 plus "live" make 26 messages, and the count of 26 items shows the load-more
        // row is gone once the oldest message is in.
        assertEquals(26, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyFieldIsRefusedAndAFailedSendCanBeResent() {
        twoMembers("2");
        bobOnline();
        MainActivity activity = startMain(new Intent());
        ChatFragment chat = openChat(activity);
        // A whitespace-only entry is rejected with a toast and adds no message.
        type(chat, "   ");
        assertEquals(app.getString(R.string.please_write_anything_in_the_message_field), ShadowToast.getTextOfLatestToast());
        assertEquals(0, messages(chat).size());

        // A is out of the group for a moment: the chat backend refuses the message
        TestServer.call(cb -> ApiClient.INSTANCE.leaveGroup(room.getId(), ann.getChat().getIdentifier(), room.getRoomName(), cb));
        type(chat, "Anyone there?");
        // The refused message stays in the list but is marked not visible, and its row shows the
        // resend button.
        TestServer.until(() -> !messages(chat).get(0).isVisible());
        View resend = row(chat, 0).findViewById(R.id.resend);
        assertTrue(resend.isShown());

        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(room.getCode(), ann.getChat().getIdentifier(), cb));
        resend.performClick();
        TestServer.until(() -> bobGot.size() == 1);
        // "?" arrives encoded as %3F; the resend replaces the failed message instead of adding a
        // second one.
        assertEquals("Anyone%20there%3F", bobGot.get(0).getText());
        assertEquals(1, messages(chat).size());
        assertTrue(messages(chat).get(0).isVisible());
        assertFalse(row(chat, 0).findViewById(R.id.resend).isShown());
    }

    @Test
    public void leavingTheChatMarksItReadAndClearsTheBadge() {
        twoMembers("3");
        bobOnline();
        bobSays("Dinner at 7");
        bobSays("Bring bread");
        MainActivity activity = startMain(new Intent());
        // Two messages sent before the activity starts make the unread badge appear.
        TestServer.until(() -> main(activity, R.id.chatNotification).isShown());
        ChatFragment chat = openChat(activity);
        assertEquals(2, messages(chat).size());
        chat.getView().findViewById(R.id.back).performClick();
        TestServer.until(() -> mainShows(activity, R.id.chatButton));
        // Leaving the chat hides the badge, and the server reports the group's chat as read once
        // the polling below succeeds.
        assertFalse(main(activity, R.id.chatNotification).isShown());
        TestServer.until(() -> ((GroupPage) TestServer.call(cb -> ApiClient.INSTANCE.listUserGroups("0", cb)).getData())
                .getGroups().get(0).isChatRead());
    }

    @Test
    public void textPushMarksItsGroupUnreadAndItsNotificationOpensThatChat() {
        twoMembers("4");
        // A also creates a second group, so that the notification below can name a group other
        // than the selected one.
        Room family = (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Family", ann.getChat().getIdentifier(), true, cb)).getData();
        AppUtilsKt.putPreference(app, "selected_group", room.getId());
        MainActivity activity = startMain(new Intent());
        TestServer.until(() -> main(activity, R.id.chatButton).isEnabled() && main(activity, R.id.chatButton).isShown());
        assertFalse(main(activity, R.id.chatNotification).isShown());
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("message",
                "{\"aps\":{\"alert\":\"Bob: hi\",\"type\":\"text\",\"group_id\":\"" + room.getId() + "\"}}");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // The text push for the selected group shows the badge and marks that group unread in the
        // activity's list.
        assertTrue(main(activity, R.id.chatNotification).isShown());
        assertFalse(activity.getGroups().stream().filter(g -> g.getId().equals(room.getId())).findFirst().get().isChatRead());

        // the notification's tap (MasterActivity hands its extras on) names the other group
        MainActivity opened = startMain(new Intent().putExtra("groupId", family.getId()).putExtra("from", "text"));
        ChatFragment chat = chatOn(opened);
        assertEquals("Family", ((TextView) chat.getView().findViewById(R.id.groupNameTextView)).getText().toString());
    }

    @Test
    public void aReconnectionIsRebroadcast() {
        twoMembers("5");
        MainActivity activity = startMain(new Intent());
        openChat(activity); // its channel listener keeps the chat client talking to the backend
        ShadowApplication shadow = Shadow.extract(app);
        Runnable up = TestServer.down();
        long end = System.currentTimeMillis() + 1500;
        // This waits 1.5 s of wall time while the server is down, and no reconnection broadcast
        // may appear during that outage.
        TestServer.until(() -> System.currentTimeMillis() > end);
        assertTrue(shadow.getBroadcastIntents().stream().noneMatch(i -> "action.reconnection".equals(i.getAction())));
        up.run();
        // Once the server is back, an "action.reconnection" broadcast must eventually be sent.
        TestServer.until(() -> !shadow.getBroadcastIntents().stream().noneMatch(i -> "action.reconnection".equals(i.getAction())));
    }
}
