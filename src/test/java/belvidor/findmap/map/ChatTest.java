package belvidor.findmap.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import adapters.MessageAdapter;
import app.fragments.ChatFragment;
import app.model.AppSettings;
import app.model.Comment;
import app.model.Room;
import belvidor.find_phone_friends.map.R;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.Message;
import connection.ApiClient;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import utilities.AppUtilsKt;

import static org.junit.Assert.*;

/** Group chat: two members' apps (B through a second chat client with B's token) against the API server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Room room;
    private ChatClient bob;

    /** B signs in and creates a group, A signs in and joins it; the prefs are A's. */
    private void twoMembers(String digit) {
        AppSettings b = TestServer.signIn("+14155564" + digit + "01", "Bob");
        room = (Room) TestServer.call(cb -> ApiClient.INSTANCE.createGroup("Hikers", b.getChat().getIdentifier(), true, cb)).getData();
        AppSettings a = TestServer.signIn("+14155564" + digit + "02", "Ann");
        TestServer.call(cb -> ApiClient.INSTANCE.joinGroup(room.getCode(), a.getChat().getIdentifier(), cb));
        ChatClient[] c = new ChatClient[1];
        ChatClient.create(app, b.getChat().getAccessToken(), new ChatClient.Properties.Builder().createProperties(),
                new CallbackListener<ChatClient>() {
                    @Override
                    public void onSuccess(ChatClient client) {
                        c[0] = client;
                    }
                });
        TestServer.until(() -> c[0] != null);
        bob = c[0];
    }

    private Channel bobChannel() {
        Channel[] ch = new Channel[1];
        bob.getChannels().getChannel(room.getRoomName(), new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                ch[0] = channel;
            }
        });
        TestServer.until(() -> ch[0] != null);
        return ch[0];
    }

    private void bobSays(Channel channel, String text) {
        Message[] sent = new Message[1];
        channel.getMessages().sendMessage(Message.options().withBody(text), new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                sent[0] = message;
            }
        });
        TestServer.until(() -> sent[0] != null);
    }

    private MainActivity startMain() {
        ShadowApplication shadow = Shadow.extract(app);
        shadow.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtilsKt.putPreferenceTyped(app, "should show join group screen", false,
                kotlin.jvm.JvmClassMappingKt.getKotlinClass(Boolean.class));
        // the device's part: high-accuracy location mode, a sticky battery broadcast
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View main(MainActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(id);
    }

    private static ChatFragment openChat(MainActivity activity) {
        TestServer.until(() -> main(activity, R.id.chatButton).isEnabled() && main(activity, R.id.chatButton).getVisibility() == View.VISIBLE);
        main(activity, R.id.chatButton).performClick();
        TestServer.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ChatFragment);
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static List<Comment> messages(ChatFragment chat) {
        return ((MessageAdapter) ((RecyclerView) chat.getView().findViewById(R.id.recyclerView)).getAdapter()).getMessages();
    }

    @Test
    public void twoMembersExchangeMessages() {
        twoMembers("0");
        MainActivity activity = startMain();
        ChatFragment chat = openChat(activity);
        TestServer.until(() -> chat.getView().findViewById(R.id.noMessagesLayout).getVisibility() == View.VISIBLE);
        Channel channel = bobChannel();
        bobSays(channel, "Hi%20Ann");
        try { TestServer.until(() -> messages(chat).size() == 1); } catch (AssertionError e) {
            for (Comment m : messages(chat)) System.out.println("DBG " + m.getId() + " " + m.getText() + " " + m.getUserId());
            System.out.println("DBG frag " + activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) + " " + chat);
            throw e; }
        Comment got = messages(chat).get(0);
        assertEquals("Bob", got.getUserFullname());
        System.out.println("user " + got.getUserId() + " pic " + got.getUserProfilePicOrDefault() + " id " + got.getId());
        ((EditText) chat.getView().findViewById(R.id.chatMessageToSend)).setText("See you");
        chat.getView().findViewById(R.id.send).performClick();
        assertEquals(2, messages(chat).size());
        assertEquals("See+you", messages(chat).get(1).getText());
    }
}
