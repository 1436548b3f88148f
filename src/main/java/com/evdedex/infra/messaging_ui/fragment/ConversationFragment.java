package com.evdedex.infra.messaging_ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.R;
import com.evdedex.infra.d_2;
import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.messaging_ui.MessagingUiManager;
import com.evdedex.infra.messaging_ui.typing.TypingIndicatorDecoration;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.lp_structured_content.model.content.Action;
import com.evdedex.lp_structured_content.view.builder.ActionListener;

import org.json.JSONArray;

import java.util.Collections;
import java.util.List;

import app.conversation.Dialog;
import app.conversation.command.DeliveryStatusUpdateCommand;
import app.conversation.data.history.JsonArrayHolder;
import app.messaging.MessagingController;
import app.messaging.MessagingManager;
import app.sdk.api.MessagingBroadcast;
import app.sdk.messaging.model.ChatMessage;

/**
 * The conversation of a brand: it connects the brand with the credentials the screen was shown
 * with, lists the conversation's messages from the stores (refreshed while the screen is shown, so
 * new messages and state changes appear), sends what the consumer writes and its chat state while
 * writing, shows the agent's name as the title and the agent's typing below the last message, and
 * acts on the clicks of structured content and quick replies.
 */
public class ConversationFragment extends Fragment {
    private static final String ARG_BRAND_ID = "brand_id";
    /** How often the messages are read again while the screen is shown. */
    private static final long REFRESH_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = this::refresh;
    private final TypingIndicatorDecoration typingIndicator = new TypingIndicatorDecoration();
    private String brandId;
    private ConversationAdapter adapter;
    private ConversationLoader loader;
    private RecyclerView list;
    private EditText input;
    private LocalBroadcastRegistration agentEvents;
    private String agentAvatarUrl = "";
    private boolean composing;

    public static ConversationFragment newInstance(String brandId) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND_ID, brandId);
        fragment.setArguments(args);
        return fragment;
    }

    private MessagingController controller() {
        return MessagingManager.getInstance().getSdk();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        brandId = getArguments().getString(ARG_BRAND_ID);
        loader = new ConversationLoader(controller().formManager);
        agentEvents = new LocalBroadcastRegistration.Builder()
                .addAction(MessagingBroadcast.PREFIX + "onTypingIndicator")
                .addAction(MessagingBroadcast.PREFIX + "onAgentDetailsChanged")
                .build((context, intent) -> {
                    if (intent.getAction().endsWith("onAgentDetailsChanged")) {
                        String avatar = intent.getStringExtra("userAvatar");
                        agentAvatarUrl = avatar != null ? avatar : "";
                    } else {
                        setAgentPresence(intent.getBooleanExtra("enabled", false), agentAvatarUrl);
                    }
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lp_conversation_fragment, container, false);
        list = view.findViewById(R.id.lp_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        adapter = new ConversationAdapter();
        adapter.actionListener = new ContentActions();
        list.setAdapter(adapter);
        list.addItemDecoration(typingIndicator);
        input = view.findViewById(R.id.lp_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setComposing(s.length() > 0);
            }
        });
        view.findViewById(R.id.lp_send).setOnClickListener(v -> send());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller().moveToForeground(brandId, MessagingUiManager.getInstance().getCredentials(), MessagingUiManager.getInstance().getViewParams());
        agentEvents.register();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
        agentEvents.unregister();
        controller().moveToBackground(brandId, System.currentTimeMillis());
    }

    /** Reads the messages and the agent again, shows them, and plans the next read. */
    private void refresh() {
        handler.removeCallbacks(refresher);
        new DatabaseCommand<>(() -> loader.load(brandId)).setResultCallback(snapshot -> {
            if (!isResumed()) {
                return;
            }
            int shown = adapter.getItemCount();
            adapter.setMessages(snapshot.messages);
            if (adapter.getItemCount() > shown) {
                list.scrollToPosition(adapter.getItemCount() - 1);
            }
            markRead(snapshot.messages);
            if (snapshot.agent != null) {
                String name = TextUtils.isEmpty(snapshot.agent.getNickname()) ? snapshot.agent.getFullName() : snapshot.agent.getNickname();
                if (!TextUtils.isEmpty(name)) {
                    requireActivity().setTitle(name);
                }
            }
            handler.postDelayed(refresher, REFRESH_MILLIS);
        }).execute();
    }

    /** The agent's messages of open dialogs, shown for the first time, are told to the server as read. */
    private void markRead(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            if (message.getMessageType() == ChatMessage.MessageType.AGENT && d_2.b().a(message.getEventId())) {
                Dialog dialog = controller().dialogStore.getDialogById(message.getDialogId());
                if (dialog != null && dialog.isOpen()) {
                    new DeliveryStatusUpdateCommand(controller().brandManager.getConnectionUrl(brandId), message.getEventId(),
                            dialog.getConversationId(), message.getDialogId(), Collections.singletonList(message.getServerSequence())).execute();
                }
            }
        }
    }

    private void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        controller().sendTextMessage(brandId, brandId, text, null);
        input.setText("");
        refresh();
    }

    /** Tells the agent whether the consumer is writing (COMPOSING) or not (ACTIVE). */
    private void setComposing(boolean composing) {
        if (composing == this.composing) {
            return;
        }
        this.composing = composing;
        Dialog dialog = controller().dialogStore.getActiveDialog();
        controller().sendMessageWithCallback(brandId, dialog != null ? dialog.getDialogId() : null,
                composing ? com.evdedex.infra.h0.i.b.COMPOSING : com.evdedex.infra.h0.i.b.ACTIVE);
    }

    /**
     * The clicks on structured content and quick replies: a text to publish is sent as the
     * consumer's message (with the click's metadata), a link or a navigation is opened.
     */
    private class ContentActions implements ActionListener {
        @Override
        public void onActionClick(List<Action> actions, JSONArray metadata) {
            for (Action action : actions) {
                if (Action.PUBLISH_TEXT.equals(action.getType())) {
                    adapter.hideQuickReplies();
                    controller().sendTextMessage(brandId, brandId, action.getText(), metadata != null ? new JsonArrayHolder(metadata) : null);
                } else {
                    startActivity(action.getIntent());
                }
            }
            refresh();
        }

        @Override
        public void loadImage(ImageView imageView, String url) {
            ImageLoader.with(requireContext()).load(url).into(imageView);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onQuickRepliesShown() {
        }
    }

    /** Shows or hides the agent's typing indicator below the last message. */
    public void setAgentPresence(boolean isTyping, String imageUrl) {
        typingIndicator.setTyping(isTyping, imageUrl);
        list.invalidateItemDecorations();
    }
}
