// Replacement for Twilio Programmable Chat: channel events, called on the main thread.
package com.twilio.chat;

public interface ChannelListener {
    void onMessageAdded(Message message);

    void onMessageUpdated(Message message, Message.UpdateReason updateReason);

    void onMessageDeleted(Message message);

    void onMemberAdded(Member member);

    void onMemberUpdated(Member member, Member.UpdateReason updateReason);

    void onMemberDeleted(Member member);

    void onTypingStarted(Member member);

    void onTypingEnded(Member member);

    void onSynchronizationChanged(Channel channel);
}
