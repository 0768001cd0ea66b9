// Replacement for Twilio Programmable Chat: an error code (HTTP status of the chat backend, -1 when unreachable) and its message.
package com.twilio.chat;

public class ErrorInfo {
    private final int code;
    private final String message;

    ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
