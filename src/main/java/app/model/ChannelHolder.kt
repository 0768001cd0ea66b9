package app.model

import com.twilio.chat.Channel

/**
 * Holds the chat channel of one group, as handed to ChatFragment.
 */
class ChannelHolder {

    var channel: Channel? = null
}
