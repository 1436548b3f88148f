/*
 * Holds one conversation dialog in memory, built blank for a target and brand, from the server's
 * history data, or from a row of the dialogs table. Ids, state, agent, close reason, timestamps,
 * request id and last sequence can change after construction, while target and brand stay fixed.
 * Fields a source does not set keep their defaults. The pending send requests sit in a list that
 * callers change directly, and validate guards against a dialog without ids.
 */
package app.conversation;

import android.database.Cursor;
import android.text.TextUtils;

import app.conversation.data.history.Channel;
import app.conversation.data.history.Participants;
import app.conversation.data.types.CloseReason;
import app.conversation.data.types.DialogState;
import app.conversation.data.types.DialogType;
import app.conversation.request.SendMessageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of a conversation as the stores keep it (the "dialogs" table), with the requests
 * waiting for it to open.
 */
public class Dialog {
    private String dialogId;
    private String conversationId;
    private final String targetId;
    private final String brandId;
    /**
     * Defaults for a dialog made with the two-argument constructor: MAIN dialog, MESSAGING channel
     * and empty participants.
     */
    private DialogType dialogType = DialogType.MAIN;
    private Channel.ChannelType channelType = Channel.ChannelType.MESSAGING;
    private DialogState state;
    private String assignedAgentId;
    private Participants participants = new Participants();
    private CloseReason closedBy;
    private long startTimestamp;
    /**
     * -1 is the default for end time, request id and last sequence until a source sets them.
     */
    private long endTimestamp = -1;
    private long requestId = -1;
    private int lastServerSequence = -1;
    private final List<SendMessageRequest> pendingRequests = new ArrayList<>();

    public Dialog(String targetId, String brandId) {
        this.targetId = targetId;
        this.brandId = brandId;
    }

    /** The dialog as the server data of its conversation describes it. */
    public Dialog(ConversationData data, app.conversation.data.history.Dialog dialog) {
        this(data.targetId, data.brandId);
        dialogId = dialog.dialogId;
        conversationId = dialog.convId;
        dialogType = dialog.dialogType;
        channelType = dialog.channelType;
        state = dialog.state;
        closedBy = dialog.closedBy;
        startTimestamp = dialog.creationTs;
        endTimestamp = dialog.endTs;
        // The request id comes from the conversation data, not from the dialog.
        requestId = data.requestId;
        if (dialog.participants != null) {
            participants = dialog.participants;
            // The first listed agent becomes the assigned agent; with no agents it stays null, and
            // without participants the empty default set is kept.
            if (participants.agentIds.length > 0) {
                assignedAgentId = participants.agentIds[0];
            }
        }
    }

    /** The dialog of a "dialogs" row. */
    public Dialog(Cursor cursor) {
        // Target and brand are read first because the base constructor needs them; the column
        // names must match the dialogs table.
        this(cursor.getString(cursor.getColumnIndex("target_id")), cursor.getString(cursor.getColumnIndex("brand_id")));
        dialogId = cursor.getString(cursor.getColumnIndex("dialog_id"));
        conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        dialogType = DialogType.parse(cursor.getString(cursor.getColumnIndex("dialog_type")));
        channelType = Channel.ChannelType.parse(cursor.getString(cursor.getColumnIndex("channel_type")));
        // Enum columns hold ordinals; a value outside the enum's range, e.g. 5 for a three-value
        // enum, gives null instead of an exception.
        int value = cursor.getInt(cursor.getColumnIndex("state"));
        state = value >= 0 && value < DialogState.values().length ? DialogState.values()[value] : null;
        assignedAgentId = cursor.getString(cursor.getColumnIndex("assigned_agent_id"));
        value = cursor.getInt(cursor.getColumnIndex("close_reason"));
        closedBy = value >= 0 && value < CloseReason.values().length ? CloseReason.values()[value] : null;
        startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        requestId = cursor.getLong(cursor.getColumnIndex("request_id"));
        lastServerSequence = cursor.getInt(cursor.getColumnIndex("last_server_sequence"));
    }

    /** A dialog must have its ids before it is turned back into server data. */
    public void validate() {
        // Fails when either id is null or empty; the message includes the dialog's toString.
        if (TextUtils.isEmpty(dialogId) || TextUtils.isEmpty(conversationId)) {
            throw new IllegalStateException("Dialog without ids: " + this);
        }
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getBrandId() {
        return brandId;
    }

    public DialogType getDialogType() {
        return dialogType;
    }

    public Channel.ChannelType getChannelType() {
        return channelType;
    }

    public DialogState getState() {
        return state;
    }

    public void setState(DialogState state) {
        this.state = state;
    }

    public boolean isOpen() {
        return state == DialogState.OPEN;
    }

    public String getAssignedAgentId() {
        return assignedAgentId;
    }

    public void setAssignedAgentId(String assignedAgentId) {
        this.assignedAgentId = assignedAgentId;
    }

    public Participants getParticipants() {
        return participants;
    }

    public CloseReason getClosedBy() {
        return closedBy;
    }

    public void setClosedBy(CloseReason closedBy) {
        this.closedBy = closedBy;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getLastServerSequence() {
        return lastServerSequence;
    }

    public void setLastServerSequence(int lastServerSequence) {
        this.lastServerSequence = lastServerSequence;
    }

    /** The send requests held until the dialog opens. */
    public List<SendMessageRequest> getPendingRequests() {
        // The list itself is returned, so adding to it or clearing it changes this dialog.
        return pendingRequests;
    }

    @Override
    public String toString() {
        // Only the ids and state, for logs.
        return "{dialogId: " + dialogId + ", conversationId: " + conversationId + ", state: " + state + "}";
    }
}
