// Replacement for Twilio Programmable Chat: user type of the client listener's callbacks (this client reports no user events).
package com.twilio.chat;

public class User {
    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES }
}
