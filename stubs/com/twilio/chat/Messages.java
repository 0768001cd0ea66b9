// Replacement for Twilio Programmable Chat: sends a channel's messages to the chat backend (POST /twilio/messages).
package com.twilio.chat;

import org.json.JSONObject;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    public void sendMessage(final Message.Options options, CallbackListener<Message> listener) {
        final ChatClient client = channel.client;
        client.async(() -> new Message(client.call("POST", "messages", new JSONObject()
                .put("token", client.token).put("channel", channel.getUniqueName())
                .put("body", options.body).put("attributes", options.attributes))), listener);
    }
}
