package com.evdedex.infra.messaging_ui.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.viewholder.AgentMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.ConsumerMessageViewHolder;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.infra.ui.viewholder.DateViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.sdk.messaging.model.ChatMessage;

/**
 * The conversation's rows: a date line before the first message of each day, then the messages of
 * the consumer, of the agent and of the system, each in its bubble.
 */
class ConversationAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {
    private static final int DATE = 0, CONSUMER = 1, AGENT = 2, SYSTEM = 3;

    /** A row: a message, or the date line of the message's day (date). */
    private static final class Row {
        final ChatMessage message;
        final boolean date;

        Row(ChatMessage message, boolean date) {
            this.message = message;
            this.date = date;
        }
    }

    private final List<Row> rows = new ArrayList<>();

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
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Row row = rows.get(position);
        if (row.date) {
            return DATE;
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
