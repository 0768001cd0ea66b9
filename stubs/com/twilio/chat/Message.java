// Replacement for Twilio Programmable Chat: a message of the chat backend (body, JSON attributes, time stamp).
package com.twilio.chat;

import org.json.JSONObject;

import java.util.Date;

public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    final long index;
    private final String body;
    private final long created;
    private final JSONObject attributes;

    /**
     * A field missing from the backend JSON is no error here: index and created become 0, the body
     * empty and attributes an empty object.
     */
    Message(JSONObject json) {
        index = json.optLong("index");
        body = json.optString("body");
        created = json.optLong("created");
        JSONObject attrs = json.optJSONObject("attributes");
        attributes = attrs != null ? attrs : new JSONObject();
    }

    public static Options options() {
        return new Options();
    }

    public String getMessageBody() {
        return body;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public Date getTimeStampAsDate() {
        return new Date(created);
    }

    public static class Options {
        String body;
        JSONObject attributes;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }
    }
}
