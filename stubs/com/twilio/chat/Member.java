// Replacement for Twilio Programmable Chat: a channel member, known by its identity.
package com.twilio.chat;

public class Member {
    public enum UpdateReason { ATTRIBUTES }

    private final String identity;

    Member(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
