package com.evdedex.infra.messaging_ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.viewholder.AgentMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.ConsumerMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.StructuredContentViewHolder;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.infra.ui.viewholder.DateViewHolder;
import com.evdedex.lp_structured_content.view.builder.ActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.conversation.data.history.ContentType;
import app.sdk.messaging.model.ChatMessage;

/**
 * The conversation's rows: a date line before the first message of each day, then the messages of
 * the consumer, of the agent and of the system, each in its bubble, the agent's structured content,
 * and the quick replies of the agent's last message.
 */
class ConversationAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {
    private static final int DATE = 0, CONSUMER = 1, AGENT = 2, SYSTEM = 3, STRUCTURED = 4, QUICK_REPLIES = 5;

    /** A row: a message, the date line of the message's day (date), or the message's quick replies. */
    private static final class Row {
        final ChatMessage message;
        final boolean date;
        boolean quickReplies;

        Row(ChatMessage message, boolean date) {
            this.message = message;
            this.date = date;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    /** Hears the clicks on structured content and quick replies. */
    ActionListener actionListener;
    /** The message whose quick replies were answered: they no longer show. */
    String answeredQuickReplies;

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
        // The agent's last message shows its quick replies below it until one is tapped.
        ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        if (last != null && last.getMessageType() == ChatMessage.MessageType.AGENT && !TextUtils.isEmpty(last.getMetadata())
                && !last.getEventId().equals(answeredQuickReplies)) {
            Row quickReplies = new Row(last, false);
            quickReplies.quickReplies = true;
            rows.add(quickReplies);
        }
        notifyDataSetChanged();
    }

    /** A quick reply was tapped: the quick replies no longer show. */
    void hideQuickReplies() {
        int last = rows.size() - 1;
        if (last >= 0 && rows.get(last).quickReplies) {
            answeredQuickReplies = rows.remove(last).message.getEventId();
            notifyItemRemoved(last);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Row row = rows.get(position);
        if (row.date) {
            return DATE;
        }
        if (row.quickReplies) {
            return QUICK_REPLIES;
        }
        if (ContentType.text_structured_content.getMimeType().equals(row.message.getContentType())) {
            return STRUCTURED;
        }
        String type = row.message.getMessageType().name();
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
            case STRUCTURED:
            case QUICK_REPLIES:
                return new StructuredContentViewHolder(inflater.inflate(R.layout.lp_message_structured, parent, false));
            case SYSTEM:
                return new AgentMessageViewHolder(inflater.inflate(R.layout.lp_message_system, parent, false));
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
        if (holder instanceof StructuredContentViewHolder) {
            ((StructuredContentViewHolder) holder).bind(row.quickReplies ? row.message.getMetadata() : row.message.getText(), actionListener);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString("EXTRA_MESSAGE_TEXT", row.message.getText());
        holder.bindExtras(extras, row.message);
        holder.setTimestamp(row.message.getTimestamp());
        if (holder instanceof ConsumerMessageViewHolder) {
            ((ConsumerMessageViewHolder) holder).setState(row.message.getMessageState());
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
