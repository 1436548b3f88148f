package com.evdedex.infra.messaging_ui.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import android.widget.FrameLayout;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.selection.AbstractSelectionHelper;
import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkUtils;
import com.evdedex.infra.messaging_ui.viewholder.AgentMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.ConsumerMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.MessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.QuickRepliesViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.UrlMessageViewHolder;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.infra.ui.viewholder.DateViewHolder;
import com.evdedex.infra.utils.x;
import com.evdedex.lp_structured_content.view.builder.QuickRepliesListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import app.sdk.messaging.model.ChatMessage;

/**
 * The conversation's rows: a date line before the first message of each day, then the messages of
 * the consumer, of the agent and of the system, each in its bubble (a message with a web link, not
 * a markdown one, with the link's preview), and the quick replies that the last message offers. Message rows take part
 * in the selection.
 */
class ConversationAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {
    private static final int DATE = 0, CONSUMER = 1, AGENT = 2, SYSTEM = 3, URL = 4, QUICK_REPLIES = 5;

    /** A row: a message, the date line of the message's day (date), or the quick replies it offers. */
    private static final class Row {
        final ChatMessage message;
        final boolean date;
        JSONObject quickReplies;

        Row(ChatMessage message, boolean date) {
            this.message = message;
            this.date = date;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final AbstractSelectionHelper selectionHelper;
    private final QuickRepliesListener quickRepliesListener;

    ConversationAdapter(AbstractSelectionHelper selectionHelper, QuickRepliesListener quickRepliesListener) {
        this.selectionHelper = selectionHelper;
        this.quickRepliesListener = quickRepliesListener;
    }

    /** The quick replies that a message's metadata offers ({"quick_replies_key": .., "show_key": true}), or null. */
    static JSONObject quickRepliesOf(ChatMessage message) {
        try {
            JSONObject metadata = message.getMetadata() != null ? new JSONObject(message.getMetadata()) : null;
            return metadata != null && metadata.optBoolean("show_key") ? metadata.optJSONObject("quick_replies_key") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    void setMessages(List<ChatMessage> messages) {
        rows.clear();
        long day = Long.MIN_VALUE;
        for (ChatMessage message : messages) {
            long messageDay = (message.getTimestamp() + TimeZone.getDefault().getOffset(message.getTimestamp())) / DateUtils.DAY_IN_MILLIS;
            if (messageDay != day) {
                rows.add(new Row(message, true));
                day = messageDay;
            }
            rows.add(new Row(message, false));
        }
        if (!messages.isEmpty()) {
            Row quickReplies = new Row(messages.get(messages.size() - 1), false);
            quickReplies.quickReplies = quickRepliesOf(quickReplies.message);
            if (quickReplies.quickReplies != null) {
                rows.add(quickReplies);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Row row = rows.get(position);
        if (row.date) {
            return DATE;
        }
        if (row.quickReplies != null) {
            return QUICK_REPLIES;
        }
        String type = row.message.getMessageType().name();
        if (type.startsWith("CONSUMER_URL") || type.equals("AGENT") && x.b(row.message.getText())
                && HyperlinkUtils.INSTANCE.parseHyperlinks(row.message.getText()).isEmpty()) {
            return URL;
        }
        return type.startsWith("CONSUMER") ? CONSUMER : type.startsWith("SYSTEM") ? SYSTEM : AGENT;
    }

    @NonNull
    @Override
    public BaseMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case DATE:
                return new DateViewHolder(inflater.inflate(R.layout.lp_message_date, parent, false));
            case CONSUMER:
                return new ConsumerMessageViewHolder(inflater.inflate(R.layout.lp_message_consumer, parent, false));
            case SYSTEM:
                return new AgentMessageViewHolder(inflater.inflate(R.layout.lp_message_system, parent, false));
            case URL: {
                UrlMessageViewHolder holder = new UrlMessageViewHolder(inflater.inflate(R.layout.lp_message_url, parent, false),
                        ChatMessage.MessageType.CONSUMER_URL, selectionHelper);
                holder.applyStyles();
                return holder;
            }
            case QUICK_REPLIES: {
                FrameLayout view = new FrameLayout(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new QuickRepliesViewHolder(view);
            }
            default:
                return new AgentMessageViewHolder(inflater.inflate(R.layout.lp_message_agent, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseMessageViewHolder holder, int position) {
        Row row = rows.get(position);
        if (row.date) {
            ((DateViewHolder) holder).bindDate(row.message.getTimestamp());
            return;
        }
        if (row.quickReplies != null) {
            ((QuickRepliesViewHolder) holder).bindQuickReplies(row.quickReplies, quickRepliesListener);
            return;
        }
        if (holder instanceof UrlMessageViewHolder) {
            // The holder keeps its message's preview while the list is read again.
            if (!Objects.equals(row.message.getEventId(), holder.itemView.getTag())) {
                ((UrlMessageViewHolder) holder).recycle();
                ((UrlMessageViewHolder) holder).bindText(row.message.getText(), true);
                holder.itemView.setTag(row.message.getEventId());
            }
        } else {
            Bundle extras = new Bundle();
            // A resolve line's text is who closed the conversation.
            extras.putString("EXTRA_MESSAGE_TEXT", row.message.getMessageType() != ChatMessage.MessageType.SYSTEM_RESOLVED ? row.message.getText()
                    : holder.itemView.getContext().getString(R.string.lp_resolve_message, row.message.getText().toLowerCase()));
            holder.bindExtras(extras, row.message);
        }
        holder.setTimestamp(row.message.getTimestamp());
        if (holder instanceof ConsumerMessageViewHolder) {
            ((ConsumerMessageViewHolder) holder).setState(row.message.getMessageState());
        }
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).updateContentDescription();
        }
        selectionHelper.bind(position, holder, null);
    }

    @Override
    public void onViewRecycled(@NonNull BaseMessageViewHolder holder) {
        if (holder instanceof UrlMessageViewHolder) {
            ((UrlMessageViewHolder) holder).recycle();
            holder.itemView.setTag(null);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
