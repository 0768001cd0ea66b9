// Replacement for Twilio Programmable Chat: a channel of the chat backend; while it has listeners it polls
// GET /twilio/messages?after=N every 300 ms and hands each new message to them on the main thread.
package com.twilio.chat;

import org.json.JSONArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum UpdateReason { ATTRIBUTES, FRIENDLY_NAME }

    final ChatClient client;
    private final String uniqueName;
    private final Messages messages = new Messages(this);
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private volatile Thread poller;
    private long lastIndex;

    Channel(ChatClient client, String uniqueName, long lastIndex) {
        this.client = client;
        this.uniqueName = uniqueName;
        this.lastIndex = lastIndex;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public Messages getMessages() {
        return messages;
    }

    public synchronized void addListener(ChannelListener listener) {
        listeners.add(listener);
        if (poller == null) {
            poller = new Thread(this::poll, "chat-poll-" + uniqueName);
            poller.start();
        }
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
        poller = null;
    }

    private void poll() {
        Thread self = Thread.currentThread();
        while (poller == self) {
            try {
                JSONArray list = client.call("GET", "messages?" + client.query(uniqueName) + "&after=" + lastIndex, null)
                        .getJSONArray("messages");
                synchronized (this) {
                    for (int i = 0; i < list.length() && poller == self; i++) {
                        final Message message = new Message(list.getJSONObject(i));
                        lastIndex = Math.max(lastIndex, message.index);
                        client.main.post(() -> {
                            for (ChannelListener listener : listeners) listener.onMessageAdded(message);
                        });
                    }
                }
            } catch (Exception ignored) {
                // the backend is unreachable or answered an error: try again at the next poll
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
