/*
 * Shows one group's chat. onCreateView reads the room, group id and group name from the arguments,
 * requests the first history page and asks ChatManager for the channel. The channel listener turns
 * other users' messages into a local broadcast, and messageReceiver adds them to the end of the
 * adapter's list. Sent messages are added at once under a time-based id and then found by that id
 * when ChatManager reports the result. The loading and hasMoreMessages fields gate paging when the
 * list is scrolled to the top, and onDestroy reports the last message as read and detaches both
 * listeners.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import adapters.MessageAdapter;
import connection.ApiClient;
import connection.JsonCallback;
import app.userstats.DialogHelper;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.model.ApiResponse;
import app.model.ChannelHolder;
import app.model.Comment;
import app.model.MessagePage;
import app.model.User;
import belvidor.find_phone_friends.map.R;
import utilities.AppUtilsKt;
import utilities.ChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen for one group. History comes from ApiClient page by page, and live messages from
 * ChatManager arrive through a local broadcast, which stays inside this process.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set from getActivity in onCreateView and used afterwards by the callbacks and the receiver.
     */
    private Context context;

    private String roomName;
    private String groupId;
    private String groupName;
    private User currentUser;
    /**
     * Filled in only when ChatManager's getChannel callback delivers the channel, so it stays null
     * until then; sendMessage passes the field as it is.
     */
    private ChannelHolder channel;
    /**
     * Copied from each history page's hasNext. The scroll listener asks for an older page only
     * while it is true, and the adapter receives it with each list update.
     */
    private boolean hasMoreMessages;

    private EditText messageInput;
    private RelativeLayout sendButton;
    private MessageAdapter adapter;

    private RecyclerView recyclerView;
    /**
     * True while a history request is in flight. Both loadMessages callbacks clear it, which keeps
     * the scroll listener from starting a second request for the same page.
     */
    private boolean loading = false;
    private ImageView backButton;
    private RelativeLayout noMessagesLayout;
    private ChatManager channelManager;

    private TextView groupNameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtilsKt.logInfo("FragmentChatConversation: opened");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_conversation, container, false);

        //variables
        context = getActivity();
        Bundle args = getArguments();
        roomName = args.getString("roomName");
        groupId = args.getString("selectedGroupId");
        groupName = args.getString("groupName");

        // The stored user is JSON text that Gson maps to User; sendMessage reads its id and
        // profile picture for each outgoing message.
        String userString = String.valueOf(AppUtilsKt.getPreference(context, "user", false));
        currentUser = new Gson().fromJson(userString, User.class);

        // views
        messageInput = view.findViewById(R.id.chatMessageToSend);
        sendButton = view.findViewById(R.id.send);
        recyclerView = view.findViewById(R.id.recyclerView);
        backButton = view.findViewById(R.id.back);
        noMessagesLayout = view.findViewById(R.id.noMessagesLayout);
        groupNameView = view.findViewById(R.id.groupNameTextView);
        groupNameView.setText(groupName);

        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // init the recyclerView
        final LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);



        recyclerView.setLayoutManager(manager);

        // onResend removes the old copy from the list and sends its stored text again, so the
        // retry appears as a new entry at the end with a new id.
        adapter = new MessageAdapter(context, new MessageAdapter.MessageActionListener() {
            @Override
            public void onResend(Comment comment) {
                List<Comment> messages = adapter.getMessages();
                messages.remove(comment);
                adapter.setMessages(messages);
                sendMessage(comment.getText());
            }
        });

        adapter.setMessages(new ArrayList<Comment>(), true);

        recyclerView.setAdapter(adapter);

        // The first request passes "0" as the last message id; later scroll-to-top requests pass
        // the id of the first item in the list.
        loadMessages(groupId, "0");
        channelManager = ChatManager.getInstance(context);
        channelManager.getChannel(roomName, new ChatManager.ChannelFetchCallback() {
            @Override
            public void onChannelReady(final ChannelHolder readyChannel) {
                channel = readyChannel;
                // The listener reacts only to received messages; the typing and member callbacks
                // below do nothing.
                channelManager.addChannelListener(readyChannel, new ChatManager.ChannelEventListener() {
                    @Override
                    public void onMessageReceived(Comment textMessage) {
                        // broadcast messages from other users to the receiver below
                        if (!textMessage.isCurrentUser(context)) {
                            // Each extra matches a key read back in messageReceiver. channelId
                            // carries the channel's unique name, which the receiver compares with
                            // roomName.
                            Intent intent = new Intent("action.onmessagereceived");
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("channelId", readyChannel.getChannel().getUniqueName());
                            intent.putExtra("messageId", textMessage.getId());
                            intent.putExtra("sourceUserId", textMessage.getUserId());
                            intent.putExtra("messageText", textMessage.getText());
                            intent.putExtra("username", textMessage.getUserFullname());
                            intent.putExtra("profilePicture", textMessage.getUserProfilePicOrDefault());
                            intent.putExtra("created", textMessage.getCreated());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    }

                    @Override
                    public void onTypingStarted() {
                    }

                    @Override
                    public void onMemberJoined(String username) {
                    }

                    @Override
                    public void onTypingEnded() {
                    }

                    @Override
                    public void onMemberLeft(String username) {
                    }
                });
            }

            @Override
            public void onChannelError() {
                // A failed channel fetch closes the screen through the activity's back action.
                getActivity().onBackPressed();
            }
        });

        // send message on the keyboard's send action
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Going through performClick makes the keyboard's send action pass the same empty
                // check and encoding as the button. Returning true consumes the action, and any
                // other action is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // load older messages when the list is scrolled to the top
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // All three checks must hold: no request in flight, the top row visible, and the
                // last page reporting more. The id of the list's first item, the oldest one
                // loaded, tells the server where the next page starts.
                if (!loading && manager.findFirstVisibleItemPosition() == 0 && hasMoreMessages) {
                    loadMessages(groupId, adapter.getMessages().get(0).getId());
                }
            }
        });

        // listen for received messages
        IntentFilter messageFilter = new IntentFilter("action.onmessagereceived");
        // Registered locally, so no other app can send to it on any release.
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, messageFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the id of the last item in the list as read, and only when the list has at least
        // one item.
        if (adapter.getMessages().size() > 0) {
            updateLastRead(groupId, adapter.getMessages().get(adapter.getMessages().size() - 1).getId());
        }
        // Removes the receiver added in onCreateView and the listeners registered with
        // ChatManager, so later broadcasts and channel events do not reach this fragment.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        channelManager.removeListeners();
    }


    @Override
    public void onClick(View v) {
        //if send message
        if (v == sendButton) {
            // The trimmed text is URL-encoded before the empty check, so whitespace-only input
            // ends up empty and shows the toast. The encoded form is what is shown in the list and
            // sent.
            String message = AppUtilsKt.urlEncode(messageInput.getText().toString().trim());

            //if message not empty
            if (!TextUtils.isEmpty(message)) {
                sendMessage(message);
            } else {
                Toast.makeText(context, R.string.please_write_anything_in_the_message_field, Toast.LENGTH_LONG).show();
            }
        } else if (v == backButton) {
            //back
            AppUtilsKt.hideKeyboard(messageInput);
            getActivity().onBackPressed();
        }
    }

    private void loadMessages(final String groupId, final String lastMessageId) {
        loading = true;
        ApiClient.INSTANCE.getGroupChatMessages(groupId, lastMessageId, new JsonCallback() {
            @Override
            public void onSuccess(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;
                // handleResponse returns a pair: the first value says whether the response is an
                // error, the second whether the no-connection dialog should be shown.
                Pair<Boolean, Boolean> messagesResponseValues = AppUtilsKt.handleResponse(context, apiResponse, true);

                boolean isError = messagesResponseValues.getFirst();
                boolean showDialog = messagesResponseValues.getSecond();

                if (isError) {

                    if (showDialog) {
                        // The dialog's retry callback repeats the same request with the same group
                        // id and message id.
                        DialogHelper.showNoInternetDialog(context, true, new Function0() {
                            public Unit retry() {
                                loadMessages(groupId, lastMessageId);
                                return null;
                            }

                            @Override
                            public Object invoke() {
                                return retry();
                            }
                        });
                    }
                } else {

                    MessagePage messagePage = (MessagePage) apiResponse.getData();
                    hasMoreMessages = messagePage.hasNext();
                    List<Comment> messages = adapter.getMessages();

                    if (messagePage.getMessages() != null) {
                        // Each item goes in at index 0, which reverses the page: a page of c, b, a
                        // ends up as a, b, c ahead of the messages already shown.
                        for (Comment message : messagePage.getMessages()) {
                            messages.add(0, message);
                        }
                    }

                    adapter.setMessages(messages, hasMoreMessages);
                    if (messagePage.getMessages() != null) {
                        // Scrolling to the page size keeps the message that was first before in
                        // view: after 20 older messages are added, it sits at index 20.
                        recyclerView.scrollToPosition(messagePage.getMessages().size());
                    }
                }

                // Runs on both the error and the success path, so the placeholder always matches
                // the list after a response.
                updateEmptyView();

                // Cleared only after the list and the placeholder are updated, which lets the
                // scroll listener ask for the next page from then on.
                loading = false;
            }

            @Override
            public void onFailure(Object response) {
                // A failed call always offers the retry dialog, whereas onSuccess shows it only
                // when handleResponse asks for it.
                DialogHelper.showNoInternetDialog(context, true, new Function0() {
                    public Unit retry() {
                        loadMessages(groupId, lastMessageId);
                        return null;
                    }

                    @Override
                    public Object invoke() {
                        return retry();
                    }
                });

                updateEmptyView();

                loading = false;
            }
        });
    }

    /**
     * Rebuilds a Comment from the extras put in by the channel listener and ignores broadcasts for
     * other rooms. It then adds the message to the end and scrolls to it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            String channelId = intent.getStringExtra("channelId");

            if (channelId.equals(roomName)) {
                String messageId = intent.getStringExtra("messageId");
                String sourceUserId = intent.getStringExtra("sourceUserId");
                String messageText = intent.getStringExtra("messageText");
                String username = intent.getStringExtra("username");
                String profilePicture = intent.getStringExtra("profilePicture");
                String created = intent.getStringExtra("created");

                Comment message = new Comment();
                message.setId(messageId);
                message.setText(messageText);
                message.setUserId(sourceUserId);
                message.setUserFullname(username);
                message.setUserProfilePic(profilePicture);
                message.setCreated(created);

                List<Comment> messages = adapter.getMessages();
                // The current user's own messages are left out here, because sendMessage adds
                // those to the list itself.
                if (!message.isCurrentUser(ctx)) {
                    messages.add(message);
                    adapter.setMessages(messages, hasMoreMessages);
                    recyclerView.smoothScrollToPosition(adapter.getItemCount());
                }

                updateEmptyView();
            }
        }
    };

    /**
     * Both callbacks are empty, so a failed read report is neither retried nor shown to the user.
     */
    private void updateLastRead(String groupId, String lastId) {
        ApiClient.INSTANCE.setChatRead(groupId, lastId, new JsonCallback() {
            @Override
            public void onSuccess(Object response) {
            }

            @Override
            public void onFailure(Object response) {
            }
        });
    }

    private void sendMessage(String message) {
        // The send time in milliseconds serves as a local id; both ChatManager callbacks find the
        // message again by this id.
        final String messageId = String.valueOf(System.currentTimeMillis());
        Comment newMessage = new Comment();
        newMessage.setId(messageId);
        newMessage.setText(message);
        newMessage.setUserId(currentUser.getId());
        newMessage.setUserProfilePic(currentUser.getProfilePic());
        newMessage.setCreated(String.valueOf(System.currentTimeMillis()));
        newMessage.setVisible(true);

        List<Comment> messages = adapter.getMessages();

        // The message appears in the list and the input is cleared before ChatManager confirms the
        // send.
        messages.add(newMessage);
        adapter.setMessages(messages);
        recyclerView.smoothScrollToPosition(adapter.getItemCount());
        messageInput.setText("");
        updateEmptyView();

        channelManager.sendMessage(channel, message, new ChatManager.SendMessageCallback() {
            @Override
            public void onMessageSent(String sid) {
                // Looks for the local copy by its time-based id, skips items without an id, stops
                // at the first match and then refreshes the adapter.
                List<Comment> messages = adapter.getMessages();

                for (Comment m : messages) {
                    String msgId = m.getId();
                    if (!TextUtils.isEmpty(msgId) && msgId.equals(messageId)) {
                        m.setVisible(true);
                        break;
                    }
                }

                adapter.setMessages(messages);
            }

            @Override
            public void onSendError(int errorCode) {
                List<Comment> messages = adapter.getMessages();

                for (Comment m : messages) {
                    String msgId = m.getId();
                    if (!TextUtils.isEmpty(msgId) && msgId.equals(messageId)) {
                        // On failure the local copy stays in the list but is flagged with visible
                        // false.
                        m.setVisible(false);
                        break;
                    }
                }

                adapter.setMessages(messages);
            }
        });

    }

    private void updateEmptyView() {
        // The placeholder shows only when the adapter exists and its list is empty; in every other
        // case it is hidden.
        if (adapter != null && adapter.getMessages().size() == 0) {
            noMessagesLayout.setVisibility(View.VISIBLE);
        } else {
            noMessagesLayout.setVisibility(View.GONE);
        }
    }
}
