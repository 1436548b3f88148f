/*
 * Flattens the loaded messages into Row objects and maps each row to a view type, a holder and a
 * bind. setMessages rebuilds every row from the fragment's snapshot. It inserts a date row
 * whenever the local day changes and appends a quick-reply row for an agent's last message that
 * has metadata; hideQuickReplies removes that row and remembers its event id so later rebuilds
 * leave it out. getItemViewType chooses a kind in a fixed order (date, quick replies, structured
 * content, file and form types, links, then the sender's prefix), onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. The files map, keyed by message row id, gives
 * each file bubble its paths and status, and taps go back through Actions.
 */
package com.evdedex.infra.messaging_ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.viewholder.AgentMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.ConsumerMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.FileMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.FileViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.FormSubmissionViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.MessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.StructuredContentViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.UrlMessageViewHolder;
import com.evdedex.infra.messaging_ui.selection.AbstractSelectionHelper;
import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkUtils;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.infra.ui.viewholder.DateViewHolder;
import com.evdedex.infra.utils.TextChecks;
import com.evdedex.lp_structured_content.view.builder.ActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import app.conversation.data.history.ContentType;
import app.sdk.messaging.model.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation's rows: a date line before the first message of each day, then the messages of
 * the consumer, of the agent and of the system, each in its bubble, the agent's structured content,
 * and the quick replies of the agent's last message. A file message shows its file
 * (FileMessageViewHolder for the consumer's, FileViewHolder for the agent's), a submitted form its
 * "form submitted" line, and an agent's form invitation its title; their taps go to the screen. A
 * message with a web link (not a markdown one) shows the link's preview, on its sender's side. Text
 * rows take part in the selection of messages; a tap on the consumer's failed message resends it.
 */
class ConversationAdapter extends RecyclerView.Adapter<BaseMessageViewHolder> {
    /**
     * Row kinds returned by getItemViewType. They stay below CONSUMER_FILE, so
     * onCreateViewHolder's default branch sees only consumer file kinds, and those carry their
     * message type's ordinal: ordinal 7 gives view type 107, and values()[107 - 100] returns that
     * type again.
     */
    private static final int DATE = 0, CONSUMER = 1, AGENT = 2, SYSTEM = 3, STRUCTURED = 4, QUICK_REPLIES = 5,
            AGENT_FILE = 6, FORM_SUBMITTED = 7, FORM_INVITATION = 8, URL = 9, CONSUMER_URL = 10;
    /** The consumer's file bubbles: this plus the message type's ordinal. */
    private static final int CONSUMER_FILE = 100;

    /** What the screen does for the files and forms of the list. */
    interface Actions {
        /** A tap (or a long press) on a file's bubble. */
        void onFileClicked(ChatMessage message, ConversationLoader.FileRow file, boolean longClick);

        /** An agent's file that is not on the device yet is shown. */
        void onFileShown(ChatMessage message, ConversationLoader.FileRow file);

        /**
         * The id read from the invitation's JSON, or an empty string when the text is not JSON or
         * lacks that field.
         */
        void onInvitationClicked(String invitationId);

        /** A tap on the consumer's message that was not sent. */
        void onResend(ChatMessage message);
    }

    private final Actions actions;
    /**
     * Replaced whole by each setMessages and looked up by message row id; a message with no entry
     * binds only its caption.
     */
    private Map<Long, ConversationLoader.FileRow> files = new HashMap<>();

    ConversationAdapter(Actions actions) {
        this.actions = actions;
    }

    /** A row: a message, the date line of the message's day (date), or the message's quick replies. */
    private static final class Row {
        final ChatMessage message;
        final boolean date;
        /**
         * Not final: setMessages sets it after construction, on the one quick-reply row it
         * appends.
         */
        boolean quickReplies;

        Row(ChatMessage message, boolean date) {
            this.message = message;
            this.date = date;
        }
    }

    /**
     * Rebuilt by setMessages and shortened only by hideQuickReplies; its indices are the adapter
     * positions.
     */
    private final List<Row> rows = new ArrayList<>();
    /** Hears the clicks on structured content and quick replies. */
    ActionListener actionListener;
    /** The selection of messages that text rows take part in. */
    AbstractSelectionHelper selectionHelper;
    /** The message whose quick replies were answered: they no longer show. */
    String answeredQuickReplies;

    /**
     * Expects the messages in time order. A date row is added whenever a message's day differs
     * from the previous message's day, so a message that steps back a day gets another date row.
     */
    void setMessages(List<ChatMessage> messages, Map<Long, ConversationLoader.FileRow> files) {
        this.files = files;
        rows.clear();
        // A day number that no message can have, so the first message always gets a date row.
        long day = Long.MIN_VALUE;
        for (ChatMessage message : messages) {
            // The local day number: the timestamp plus the default zone's offset at that instant,
            // divided by a day's millis. With a zone two hours ahead, 23:30 UTC becomes 01:30
            // local time and counts as the next day.
            long messageDay = (message.getTimestamp() + TimeZone.getDefault().getOffset(message.getTimestamp())) / DateUtils.DAY_IN_MILLIS;
            if (messageDay != day) {
                // The date row holds the same message; only its flag differs, and the message's
                // own row follows it.
                rows.add(new Row(message, true));
                day = messageDay;
            }
            rows.add(new Row(message, false));
        }
        // The agent's last message shows its quick replies below it until one is tapped.
        ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        // Only the very last message is checked. It must be the agent's, carry metadata (bound
        // later as the quick replies' content) and not be the message already answered; its event
        // id must be non-null for the comparison.
        if (last != null && last.getMessageType() == ChatMessage.MessageType.AGENT && !TextUtils.isEmpty(last.getMetadata())
                && !last.getEventId().equals(answeredQuickReplies)) {
            Row quickReplies = new Row(last, false);
            quickReplies.quickReplies = true;
            rows.add(quickReplies);
        }
        // Every row is rebound on each call, which is why the link holder's bind checks its tag
        // first.
        notifyDataSetChanged();
    }

    /** A quick reply was tapped: the quick replies no longer show. */
    void hideQuickReplies() {
        // setMessages appends the quick-reply row last, so only the last row needs checking; when
        // it is not a quick-reply row, nothing happens.
        int last = rows.size() - 1;
        if (last >= 0 && rows.get(last).quickReplies) {
            // The stored event id keeps the row out of the next setMessages, which the fragment's
            // refresh calls right after the tap.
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
        // Tested before the message type, so structured content from any sender takes the
        // structured holder.
        if (ContentType.text_structured_content.getMimeType().equals(row.message.getContentType())) {
            return STRUCTURED;
        }
        switch (row.message.getMessageType()) {
            case CONSUMER_IMAGE:
            case CONSUMER_IMAGE_MASKED:
            case CONSUMER_DOCUMENT:
            case CONSUMER_VOICE:
                return CONSUMER_FILE + row.message.getMessageType().ordinal();
            case AGENT_IMAGE:
                return AGENT_FILE;
            case CONSUMER_FORM:
                return FORM_SUBMITTED;
            case AGENT_FORM:
                return FORM_INVITATION;
            default:
                break;
        }
        // The remaining kinds go by the enum constant's name: any name that starts with
        // CONSUMER_URL is a consumer link.
        String type = row.message.getMessageType().name();
        if (type.startsWith("CONSUMER_URL")) {
            return CONSUMER_URL;
        }
        // Both checks must pass; a text with a markdown link keeps the plain agent bubble.
        if (type.equals("AGENT") && TextChecks.containsUrl(row.message.getText())
                && HyperlinkUtils.INSTANCE.parseHyperlinks(row.message.getText()).isEmpty()) {
            return URL;
        }
        // Everything else goes by prefix: CONSUMER and SYSTEM names go to their own holders, and
        // any other name goes to the agent's bubble.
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
                // System lines reuse the agent's holder with the system layout.
                return new AgentMessageViewHolder(inflater.inflate(R.layout.lp_message_system, parent, false));
            case AGENT_FILE:
                return new FileViewHolder(inflater.inflate(R.layout.lp_message_agent_file, parent, false), ChatMessage.MessageType.AGENT_IMAGE);
            case FORM_SUBMITTED:
                // A submitted form is drawn on the system line's layout.
                return new FormSubmissionViewHolder(inflater.inflate(R.layout.lp_message_system, parent, false),
                        ChatMessage.MessageType.CONSUMER_FORM);
            case AGENT:
            case FORM_INVITATION:
                // An invitation uses the agent's bubble; its text and its tap are set when it is
                // bound.
                return new AgentMessageViewHolder(inflater.inflate(R.layout.lp_message_agent, parent, false));
            case URL:
            case CONSUMER_URL: {
                // Both link sides share this holder and differ only in layout. The holder takes
                // selectionHelper here, so selectionHelper must be set before the list creates
                // holders.
                UrlMessageViewHolder holder = new UrlMessageViewHolder(inflater.inflate(viewType == URL ? R.layout.lp_message_url
                        : R.layout.lp_message_consumer_url, parent, false), ChatMessage.MessageType.CONSUMER_URL, selectionHelper);
                // Styles come first, so the white link colour set below for the consumer's side is
                // not overwritten.
                holder.applyStyles();
                TextView text = holder.itemView.findViewById(R.id.lp_text);
                // The text's own links take their taps; the rest of it goes to the bubble.
                AgentMessageViewHolder.takeLinkTaps(text, true);
                if (viewType == CONSUMER_URL) {
                    // Links stay readable on the consumer's bubble (applyStyles gives them the agent's colour).
                    text.setLinkTextColor(Color.WHITE);
                }
                return holder;
            }
            // Any other value is a consumer file kind, turned back into its message type.
            default:
                return new FileMessageViewHolder(inflater.inflate(R.layout.lp_message_consumer_file, parent, false),
                        ChatMessage.MessageType.values()[viewType - CONSUMER_FILE]);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseMessageViewHolder holder, int position) {
        Row row = rows.get(position);
        if (row.date) {
            ((DateViewHolder) holder).bindDate(row.message.getTimestamp());
            return;
        }
        // A quick-reply row binds the message's metadata, and a structured row binds its text.
        if (holder instanceof StructuredContentViewHolder) {
            ((StructuredContentViewHolder) holder).bind(row.quickReplies ? row.message.getMetadata() : row.message.getText(), actionListener);
            return;
        }
        ChatMessage message = row.message;
        if (holder instanceof FileMessageViewHolder || holder instanceof FileViewHolder) {
            holder.setTimestamp(message.getTimestamp());
            // Without a file row (null), bindFile shows only the caption.
            bindFile(holder, message, files.get(message.getRowId()));
            return;
        }
        if (holder instanceof FormSubmissionViewHolder) {
            holder.setTimestamp(message.getTimestamp());
            ((FormSubmissionViewHolder) holder).bindText(message.getText(), false);
            return;
        }
        // The view's tag holds the event id bound last. While it matches, the preview is not torn
        // down on each refresh; onViewRecycled clears the tag so that a reused holder binds
        // afresh.
        if (holder instanceof UrlMessageViewHolder) {
            // The holder keeps its message's preview while the list is read again.
            if (!Objects.equals(message.getEventId(), holder.itemView.getTag())) {
                ((UrlMessageViewHolder) holder).recycle();
                ((UrlMessageViewHolder) holder).bindText(message.getText(), true);
                holder.itemView.setTag(message.getEventId());
            }
            holder.setTimestamp(message.getTimestamp());
            // The holder's view type tells the two link layouts apart; only the consumer's layout
            // shows the send state.
            if (holder.getItemViewType() == CONSUMER_URL) {
                ConsumerMessageViewHolder.showState(holder.itemView.findViewById(R.id.lp_timestamp), message.getMessageState());
            }
            selectionHelper.bind(position, holder, null);
            return;
        }
        // An invitation's tap, set below, opens its form.
        selectionHelper.bind(position, holder, null);
        String text = message.getText();
        // A resolve line's text is lowercased with the default locale before it is formatted, so
        // it must not be null.
        if (message.getMessageType() == ChatMessage.MessageType.SYSTEM_RESOLVED) {
            // A resolve line's text is who closed the conversation.
            text = holder.itemView.getResources().getString(R.string.lp_resolve_message, text.toLowerCase());
        }
        if (message.getMessageType() == ChatMessage.MessageType.AGENT_FORM) {
            // Text that is not JSON gives an empty object, and optString then yields empty strings
            // for the title and the invitation id.
            JSONObject invitation = invitation(text);
            text = holder.itemView.getResources().getString(R.string.lp_form_invitation, invitation.optString("title"));
            holder.setRootClickListener(v -> actions.onInvitationClicked(invitation.optString("invitationId")));
        }
        // The text reaches the holder as EXTRA_MESSAGE_TEXT in the extras, together with the
        // message itself.
        Bundle extras = new Bundle();
        extras.putString("EXTRA_MESSAGE_TEXT", text);
        if (TextUtils.isEmpty(text)) {
            // The recycled holder would keep its last text: an empty text shows as empty.
            holder.setHtmlText("");
        }
        holder.bindExtras(extras, message);
        holder.setTimestamp(message.getTimestamp());
        // Only a failed consumer message gets the resend tap here.
        if (holder instanceof ConsumerMessageViewHolder) {
            ((ConsumerMessageViewHolder) holder).setState(row.message.getMessageState());
            if (message.getMessageState() == ChatMessage.MessageState.ERROR) {
                holder.setRootClickListener(v -> actions.onResend(message));
            }
        }
    }

    /** The file's bubble: its caption, its file (the local copy, else the preview) with its load status, and its taps. */
    private void bindFile(BaseMessageViewHolder holder, ChatMessage message, ConversationLoader.FileRow file) {
        // The side follows from the holder class chosen in onCreateViewHolder.
        boolean fromAgent = holder instanceof FileViewHolder;
        ((MessageViewHolder) holder).bindText(message.getText(), fromAgent);
        // The caption is bound even when no file row exists yet.
        if (file == null) {
            return;
        }
        // Missing paths reach the holders as empty strings; the download check below still tests
        // the raw localUrl.
        String localUrl = file.localUrl != null ? file.localUrl : "";
        String preview = file.preview != null ? file.preview : "";
        // A tap and a long press both go to onFileClicked, told apart by its flag; the long press
        // reports that it handled the event.
        View.OnClickListener click = v -> actions.onFileClicked(message, file, false);
        View.OnLongClickListener longClick = v -> {
            actions.onFileClicked(message, file, true);
            return true;
        };
        if (fromAgent) {
            FileViewHolder agentFile = (FileViewHolder) holder;
            agentFile.bindFile(localUrl, preview, file.status, file.fileType);
            agentFile.setImageClickListener(click);
            agentFile.setImageLongClickListener(longClick);
            // Asks for the download only for a file that has no local copy and whose load never
            // started. The fragment's set of started downloads keeps repeated binds from asking
            // twice.
            if (file.localUrl == null && file.status == FilesTable.FileLoadStatus.NOT_STARTED) {
                actions.onFileShown(message, file);
            }
        } else {
            FileMessageViewHolder consumerFile = (FileMessageViewHolder) holder;
            // Here the preview comes first and the local path second, the reverse of
            // FileViewHolder.bindFile above.
            consumerFile.bindFileMessage(preview, localUrl, file.status, file.fileType);
            consumerFile.setClickListener(click);
            consumerFile.setLongClickListener(longClick);
        }
    }

    /**
     * Never throws: bad JSON gives an empty object.
     */
    private static JSONObject invitation(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public void onViewRecycled(@NonNull BaseMessageViewHolder holder) {
        // Clearing the tag makes onBindViewHolder treat the next message on this holder as new.
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).recycle();
            holder.itemView.setTag(null);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
