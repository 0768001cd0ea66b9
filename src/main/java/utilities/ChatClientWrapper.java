/*
 * Wraps the Twilio Chat client for the rest of the app. connect reads the stored "chat"
 * preference, parses it with Gson into a Chat and asynchronously creates a ChatClient with its
 * access token. Once the client is created, it is stored and given a listener that logs most
 * events. The listener calls onReady once per connect when synchronization first completes, and
 * onReconnected when a lost connection comes back. getChannel, sendMessage and addChannelListener
 * then act on that client or on a ChannelHolder. shutdown detaches channel listeners and drops the
 * client. The client, synced and reconnecting fields are shared across these calls.
 */
package utilities;

import android.content.Context;

import com.google.gson.Gson;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.User;

import app.model.Chat;
import app.model.ChannelHolder;
import app.model.Comment;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatClientWrapper {

    /**
     * Null until ChatClient.create succeeds and again after shutdown. It is package-visible so
     * ChatManager.isConnected can test it.
     */
    ChatClient client;
    /**
     * synced limits onReady to one call per connect. reconnecting remembers that the connection
     * was lost.
     */
    private boolean synced = false, reconnecting = false;
    private Context context;

    public ChatClientWrapper(Context context) {
        this.context = context;
    }

    public void connect(boolean fresh, final ConnectionCallbacks.ConnectionCallback callback) {
        // Reset so the first completed sync of the new client fires onReady again.
        synced = false;

        //Get access token from preferences
        String chatJson = String.valueOf(AppUtilsKt.getPreference(context,"chat",false));
        Gson gson = new Gson();
        // The stored JSON becomes a Chat, whose access token authenticates the new client.
        Chat chat = gson.fromJson(chatJson, Chat.class);
        ChatClient.Properties props = new ChatClient.Properties.Builder().createProperties();
        // Creation is asynchronous. connect returns at once, and client stays unset until
        // onSuccess runs.
        ChatClient.create(context.getApplicationContext(), chat.getAccessToken(), props, new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient chatClient) {
                onClientCreated(chatClient);
            }

            public void onClientCreated(ChatClient chatClient) {
                // Assigned before synchronization finishes, so isConnected reports true before
                // onReady has fired.
                client = chatClient;
                client.setListener(new ChatClientListener() {
                    @Override
                    public void onChannelJoined(Channel channel) {
                        AppUtilsKt.logInfo("channel joined");
                    }

                    @Override
                    public void onChannelInvited(Channel channel) {
                        AppUtilsKt.logInfo("channel invited");
                    }

                    @Override
                    public void onChannelAdded(Channel channel) {
                        AppUtilsKt.logInfo("channel added");
                    }

                    @Override
                    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
                        AppUtilsKt.logInfo("channel updated");
                    }

                    @Override
                    public void onChannelDeleted(Channel channel) {
                        AppUtilsKt.logInfo("channel deleted");
                    }

                    @Override
                    public void onChannelSynchronizationChange(Channel channel) {
                        AppUtilsKt.logInfo("channel syncronized");
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        AppUtilsKt.logInfo("error");
                    }

                    @Override
                    public void onUserUpdated(User user, User.UpdateReason updateReason) {
                        AppUtilsKt.logInfo("user updated");
                    }

                    @Override
                    public void onUserSubscribed(User user) {
                        AppUtilsKt.logInfo("user subscribed");
                    }

                    @Override
                    public void onUserUnsubscribed(User user) {
                        AppUtilsKt.logInfo("user unsubscribed");
                    }

                    @Override
                    public void onClientSynchronization(ChatClient.SynchronizationStatus syncStatus) {
                        // Either status may arrive first. For example, CHANNELS_COMPLETED followed
                        // by COMPLETED gives one onReady, because synced blocks the second.
                        if (!synced && (syncStatus == ChatClient.SynchronizationStatus.COMPLETED ||
                                syncStatus == ChatClient.SynchronizationStatus.CHANNELS_COMPLETED)) {
                            synced = true;
                            callback.onReady();
                        }
                    }

                    @Override
                    public void onNotification(String s, String s1) {
                        AppUtilsKt.logInfo("notification");
                    }

                    @Override
                    public void onNotificationSubscribed() {
                        AppUtilsKt.logInfo("notification subscribed");
                    }

                    @Override
                    public void onNotificationFailed(ErrorInfo errorInfo) {
                        AppUtilsKt.logInfo("notification failed");
                    }

                    @Override
                    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
                        // A lost connection sets the flag; the CONNECTED that follows it reports
                        // onReconnected. The CONNECTING of a first connection does not set it.
                        if (connectionState == ChatClient.ConnectionState.DISCONNECTED ||
                                connectionState == ChatClient.ConnectionState.DENIED ||
                                connectionState == ChatClient.ConnectionState.FATAL_ERROR) {
                            reconnecting = true;
                        } else if (connectionState == ChatClient.ConnectionState.CONNECTED && reconnecting) {
                            reconnecting = false;
                            callback.onReconnected();
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // A failed create goes only to the base handler. The callback hears nothing, and
                // client stays null.
                super.onError(errorInfo);
            }
        });
    }

    public void shutdown() {
        synced = false;
        if (client != null) {
            // Must run before client is nulled, since it reaches the channels through client.
            removeAllListeners();
            try {
                // Any exception here is swallowed so that client is still cleared below.
                client.shutdown();
            } catch (Exception ignored) {
            }
            client = null;
        }
    }

    /**
     * With a null holder nothing is sent and the callback is never called.
     */
    public void sendMessage(ChannelHolder channelHolder, final String message, final ChatManager.SendMessageCallback callback) {
        AppUtilsKt.logInfo("sending msg");
        if (channelHolder != null) {
            AppUtilsKt.logInfo("sending msg channel not null");

            // Each outgoing message carries a device_os attribute of "android". If put throws, the
            // message is still sent with whatever attributes were set.
            JSONObject attributes = new JSONObject();
            try {
                attributes.put("device_os", "android");
            } catch (JSONException e) {
            }

            channelHolder.getChannel().getMessages().sendMessage(Message.options().withAttributes(attributes).withBody(message), new CallbackListener<Message>() {
                @Override
                public void onSuccess(Message message1) {
                    handleSentMessage(message1);
                }

                public void handleSentMessage(Message message1) {
                    // A null result reaches neither callback method.
                    if (message1 != null)
                        callback.onMessageSent(message1.getMessageBody());
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // Only the numeric error code is passed on.
                    callback.onSendError(errorInfo.getCode());
                }
            });
        }
    }


    /**
     * Clears every listener on each subscribed channel, including those added through
     * addChannelListener. Without a client it does nothing.
     */
    public void removeAllListeners() {
        if (client != null)
            for (Channel channel : client.getChannels().getSubscribedChannels())
                channel.removeAllListeners();
    }

    public void getChannel(String identifier, final ChatManager.ChannelFetchCallback callback) {
        // Without a client, callback is never invoked.
        if (client != null)
            client.getChannels().getChannel(identifier, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    handleChannel(channel);
                }

                public void handleChannel(Channel channel) {
                    // The fetched channel is wrapped in a new ChannelHolder, the form the other
                    // methods take.
                    ChannelHolder channelHolder = new ChannelHolder();
                    channelHolder.setChannel(channel);
                    callback.onChannelReady(channelHolder);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // The error detail is not passed on.
                    callback.onChannelError();
                }
            });
    }

    /**
     * Each call attaches a new listener to the channel. Listeners stay until removeAllListeners.
     */
    public void addChannelListener(ChannelHolder channelHolder, final ChatManager.ChannelEventListener listener) {
        ChannelListener listener2 = new ChannelListener() {
            @Override
            public void onMessageAdded(Message message) {
                Comment comment = new Comment();
                // A missing attribute key (a message from another client) gives an empty string,
                // so the message still reaches the listener.
                comment.setText(message.getMessageBody());
                comment.setUserId(message.getAttributes().optString("user_id"));
                comment.setUserProfilePic(message.getAttributes().optString("user_profile_pic"));
                comment.setUserFullname(message.getAttributes().optString("user_name"));
                comment.setId(message.getAttributes().optString("message_id"));
                // The creation time is passed on as epoch milliseconds in a string.
                comment.setCreated(String.valueOf(message.getTimeStampAsDate().getTime()));
                // Each received comment is marked selected.
                comment.setSelected(true);
                listener.onMessageReceived(comment);
            }

            @Override
            public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {

            }

            @Override
            public void onMessageDeleted(Message message) {

            }

            @Override
            public void onMemberAdded(Member member) {
                // Only the part of the identity before the first underscore is reported. For
                // example, "user_42" gives "user", and an identity without an underscore is passed
                // whole.
                String name = member.getIdentity().split("_")[0];
                listener.onMemberJoined(name);
            }

            @Override
            public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {

            }

            @Override
            public void onMemberDeleted(Member member) {
                String name = member.getIdentity().split("_")[0];
                listener.onMemberLeft(name);
            }

            @Override
            public void onTypingStarted(Member member) {
                // The typing member is not passed on, only the event.
                listener.onTypingStarted();
            }

            @Override
            public void onTypingEnded(Member member) {
                listener.onTypingEnded();
            }

            @Override
            public void onSynchronizationChanged(Channel channel) {

            }
        };


        // Attached to the channel inside the holder, so the holder must already have a channel.
        channelHolder.getChannel().addListener(listener2);
    }


}
