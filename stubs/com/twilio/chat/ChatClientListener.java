// Replacement for Twilio Programmable Chat: client events, called on the main thread.
package com.twilio.chat;

/**
 * Of these callbacks this client only ever calls onClientSynchronization and
 * onConnectionStateChange. Twilio's client fires the others too.
 */
public interface ChatClientListener {
    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onError(ErrorInfo errorInfo);

    void onUserUpdated(User user, User.UpdateReason updateReason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    void onClientSynchronization(ChatClient.SynchronizationStatus status);

    void onNotification(String channelSid, String messageSid);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);

    void onConnectionStateChange(ChatClient.ConnectionState state);
}
