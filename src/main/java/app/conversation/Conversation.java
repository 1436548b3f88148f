/*
 * Holds one conversation's persisted state: ids, state, time-to-respond type, CSAT status, close
 * reason, timestamps, counters and the dialog ids it contains. All three constructors chain to the
 * (targetId, brandId) one, which sets the defaults. The other two then overwrite fields from a
 * ConversationData join or from one database row. After construction, the fields change only
 * through the setters, which store values as given without checking.
 */
package app.conversation;

import android.database.Cursor;

import app.conversation.data.history.Dialog;
import app.conversation.data.types.CloseReason;
import app.conversation.data.types.ConversationInfo;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.TtrType;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ui.view.model.ConversationRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Data layer representation model - a conversation entity
 */

public class Conversation implements ConversationRecord {

    private String brandId;
    private String conversationId;
    private String targetId;
    private int unreadMsgCount;
    private TtrType ttrType = TtrType.NORMAL;
    private ConversationState state;
    private long requestId;
    private ConversationInfo.ShowState csatStatus;
    private CloseReason closeReason;
    private long endTimestamp;
    private long startTimestamp;
    /**
     * Starts at -1 and no member of this class changes it, so getIndex returns -1 for every
     * instance built here.
     */
    private int index = -1;
    /**
     * Read from the concurrent_requests_counter column and otherwise changed only by its setter;
     * this class never increments it.
     */
    private int concurrentRequestsCounter;

    private Consumer consumer;
    private List<String> dialogIds;

    /**
     * Every instance passes through here, so before any override dialogIds is an empty list,
     * endTimestamp is -1, csatStatus is NO_VALUE and closeReason is null. state and conversationId
     * stay null and requestId 0 until set. The consumer is built from targetId.
     */
    public Conversation(String targetId, String brandId) {
        this.endTimestamp = -1;
        this.csatStatus = ConversationInfo.ShowState.NO_VALUE;
        this.concurrentRequestsCounter = 0;
        this.closeReason = null;
        this.dialogIds = new ArrayList<>();

        this.targetId = targetId;
        this.brandId = brandId;

        consumer = new Consumer(targetId);
    }

    /**
     * data.dialogs must not be null, because the loop iterates it directly; only each dialog's id
     * is kept. csatStatus and concurrentRequestsCounter are not taken from data and keep their
     * defaults. ttrType is copied as is, so a null in data replaces the NORMAL default.
     */
    public Conversation(ConversationData data) {
        this(data.targetId, data.brandId);
        conversationId = data.conversationId;
        for (Dialog dialog : data.dialogs) {
            dialogIds.add(dialog.dialogId);
        }

        requestId = data.requestId;
        state = data.state;
        ttrType = data.ttrType;
        startTimestamp = data.startTimestamp;
        unreadMsgCount = data.unreadCount;

        closeReason = data.closeReason;
        endTimestamp = data.endTimestamp;
    }

    /**
     * Reads columns by name from the current row, so the cursor must already be positioned on a
     * row. dialogIds stays empty because the row has no dialog list.
     */
    public Conversation(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("target_id")), cursor.getString(cursor.getColumnIndex("brand_id")));
        conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        state = ConversationState.fromValue(cursor.getInt(cursor.getColumnIndex("state")));
        requestId = cursor.getLong(cursor.getColumnIndex("request_id"));

        // ttr_type and close_reason hold enum ordinals, with -1 meaning none. For example, 0 gives
        // TtrType.values()[0], while -1 keeps NORMAL and leaves closeReason null. A stored ordinal
        // at or beyond the enum's length throws ArrayIndexOutOfBoundsException.
        int position = cursor.getInt(cursor.getColumnIndex("ttr_type"));
        if (position != -1) {
            ttrType = TtrType.values()[position];
        }
        csatStatus = ConversationInfo.ShowState.fromValue(cursor.getInt(cursor.getColumnIndex("csat_status")));
        endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));

        position = cursor.getInt(cursor.getColumnIndex("close_reason"));
        if (position != -1) {
            closeReason = CloseReason.values()[position];
        }

        unreadMsgCount = cursor.getInt(cursor.getColumnIndex("unread_msg_count"));
        startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        concurrentRequestsCounter = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
    }

    public String getBrandId() {
        return brandId;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        this.closeReason = closeReason;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public TtrType getTtrType() {
        return ttrType;
    }

    public void setTtrType(TtrType ttrTypeValue) {
        Logger.INSTANCE.debug("Conversation", "Setting conversation ttr type: " + ttrTypeValue);
        ttrType = ttrTypeValue;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getIndex() {
        return index;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public ConversationState getState() {
        return state;
    }

    public void setState(ConversationState state) {
        this.state = state;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }


    public int getConcurrentRequestsCounter() {
        return concurrentRequestsCounter;
    }

    public void setConcurrentRequestsCounter(int concurrentRequestsCounter) {
        this.concurrentRequestsCounter = concurrentRequestsCounter;
    }

    /**
     * False while state is still null, which is the case after the base constructor alone.
     */
    public boolean isOpen() {
        return state == ConversationState.OPEN;
    }

    public ConversationInfo.ShowState getCsatStatus() {
        Logger.INSTANCE.debug("Conversation", "isShowedCSAT:" + csatStatus);
        return csatStatus;
    }

    public void setCsatStatus(ConversationInfo.ShowState csatStatus) {
        Logger.INSTANCE.debug("Conversation", "setShowedCSAT:" + csatStatus);
        this.csatStatus = csatStatus;
    }
}
