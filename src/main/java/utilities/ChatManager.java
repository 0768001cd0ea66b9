/*
 * Process-wide singleton that forwards every call to one ChatClientWrapper and declares the
 * callbacks that wrapper reports through. The wrapper is built with the context given to the first
 * getInstance call.
 */
package utilities;

import android.content.Context;

import app.model.ChannelHolder;
import app.model.Comment;

public class ChatManager {
    private static ChatManager instance;
    private ChatClientWrapper chatClient;

    /**
     * The null check is unsynchronized. Later calls return the existing instance and ignore their
     * context argument.
     */
    public static ChatManager getInstance(Context context) {
        if (instance == null)
            instance = new ChatManager(context);

        return instance;
    }

    private ChatManager(Context context) {
        chatClient = new ChatClientWrapper(context);
    }

    public void connect(ConnectionCallbacks.ConnectionCallback connectedCallback) {
        // Always passes fresh as true.
        connectFresh(true, connectedCallback);
    }

    public void connectFresh(boolean fresh, final ConnectionCallbacks.ConnectionCallback connectedCallback){
        chatClient.connect(fresh, connectedCallback);
    }

    public void shutdown() {
        chatClient.shutdown();
    }

    public void sendMessage(ChannelHolder channel, String message, final SendMessageCallback sendMessageCallback) {
        chatClient.sendMessage(channel, message, sendMessageCallback);
    }


    public void addChannelListener(ChannelHolder channel, final ChannelEventListener callback) {
        chatClient.addChannelListener(channel, callback);
    }

    public void removeListeners(){
        chatClient.removeAllListeners();
    }

    public void getChannel(String identifier, final ChannelFetchCallback channelFetchCallback) {
        chatClient.getChannel(identifier, channelFetchCallback);
    }

    public boolean isConnected() {
        // True from client creation, which can be before sync completes, until shutdown clears it.
        return chatClient.client != null;
    }

    public interface SendMessageCallback {
        void onMessageSent(String message);

        void onSendError(int code);
    }

    public interface ChannelEventListener {
        void onMessageReceived(Comment message);

        void onMemberJoined(String identity);

        void onMemberLeft(String identity);

        void onTypingStarted();

        void onTypingEnded();
    }

    public interface ChannelFetchCallback {
        void onChannelReady(ChannelHolder channel);

        void onChannelError();
    }
}
