// Replacement for Twilio Programmable Chat: looks channels up by unique name (GET /twilio/channel) and keeps those fetched.
package com.twilio.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Channels {
    private final ChatClient client;
    final Map<String, Channel> fetched = new ConcurrentHashMap<>();

    Channels(ChatClient client) {
        this.client = client;
    }

    public void getChannel(final String uniqueName, CallbackListener<Channel> listener) {
        client.async(() -> {
            JSONObject json = client.call("GET", "channel?" + client.query(uniqueName), null);
            String name = json.optString("unique_name", uniqueName);
            Channel channel = fetched.get(name);
            if (channel == null) {
                // Listeners hear of messages sent from now on: the history is read through the API.
                JSONArray history = client.call("GET", "messages?" + client.query(name) + "&after=-1", null)
                        .getJSONArray("messages");
                long last = -1;
                for (int i = 0; i < history.length(); i++)
                    last = Math.max(last, history.getJSONObject(i).optLong("index"));
                channel = new Channel(client, name, last);
                Channel other = fetched.putIfAbsent(name, channel);
                if (other != null) channel = other;
            }
            return channel;
        }, listener);
    }

    public List<Channel> getSubscribedChannels() {
        return new ArrayList<>(fetched.values());
    }
}
