/*
 * Joins a conversation with its dialogs in one record, built from one of three sources: a simple
 * conversation details payload (marked INCA), a change notification with detailed conversation
 * data (marked UMS), or a local Conversation with its dialog list. Each constructor fills a
 * different subset of the public fields and leaves the rest at Java defaults or -1. compareTo
 * orders records newest-start first. setDialogs converts local dialog objects into the history
 * Dialog array.
 */
package app.conversation;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import app.conversation.data.history.ChangeResult;
import app.conversation.data.history.DetailedConversation;
import app.conversation.data.history.Dialog;
import app.conversation.data.history.Participants;
import app.conversation.data.history.SimpleConversationDetails;
import app.conversation.data.history.TimeToRespond;
import app.conversation.data.types.CloseReason;
import app.conversation.data.types.ConversationInfo;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.data.types.TtrType;
import app.conversation.fetch.FetchConversationManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Data layer representation model - join of both conversation & dialog entities
 */
public class ConversationData implements Comparable<ConversationData> {

    /**
     * Unique conversation id
     */
    public String conversationId;
    public String brandId;
    public String targetId;
    public long requestId;
    public ConversationState state;
    public TtrType ttrType;
    public CloseReason closeReason;
    public long endTimestamp;
    public long startTimestamp;

    /**
     * Time to respond, in milliseconds
     */
    public long timeout;
    /**
     * Filled only by the ChangeResult constructor, from manualEttr; it stays 0 for the other
     * sources.
     */
    public long sessionTimeout;
    /**
     * Sequence taken from the conversation's delay
     */
    public long latestSequence;
    public Dialog[] dialogs;
    public int unreadCount;

    /**
     * Participants of the current {@link ConversationData}
     */
    public Participants participants;
    public ConversationInfo csatStatus;
    public FetchConversationManager.ConversationSource dataSource;

    public ConversationData() {

    }

    /**
     * targetId is set to brandId, not to a participant id. requestId and latestSequence are -1 and
     * timeout is 0. participants must be non-null, because extractConsumerId reads its ids.
     */
    public ConversationData(SimpleConversationDetails conversationDetails, String brandId) {
        conversationId = conversationDetails.conversationId;
        this.brandId = brandId;
        this.targetId = brandId;
        extractConsumerId(conversationDetails.participants);
        ttrType = TtrType.NORMAL;
        state = conversationDetails.getState();
        participants = conversationDetails.participants;
        requestId = -1;
        csatStatus = conversationDetails.info;
        closeReason = conversationDetails.closeReason;
        endTimestamp = conversationDetails.endTs;
        startTimestamp = conversationDetails.startTs;
        latestSequence = -1;
        unreadCount = 0;
        dataSource = FetchConversationManager.ConversationSource.INCA;
        dialogs = conversationDetails.dialogs;
    }

    /**
     * state comes from the caller rather than from the details. The other fields come from
     * detailsSeq.details, whose participants must be non-null.
     */
    public ConversationData(ConversationState currentState, ChangeResult detailsSeq, String brandId) {
        conversationId = detailsSeq.conversationId;
        this.brandId = brandId;
        this.targetId = brandId;

        DetailedConversation detailedConversation = detailsSeq.details;
        extractConsumerId(detailedConversation.participants);
        TimeToRespond ttr = detailedConversation.ttr;
        // A null ttr gives NORMAL. Otherwise ttr.type must match a TtrType constant name exactly,
        // or valueOf throws IllegalArgumentException.
        ttrType = TtrType.valueOf(ttr != null ? ttr.type : TtrType.NORMAL.name());
        state = currentState;
        participants = detailedConversation.participants;
        requestId = -1;
        csatStatus = detailedConversation.info;
        closeReason = detailedConversation.closeReason;
        endTimestamp = detailedConversation.endTs;
        startTimestamp = detailedConversation.startTs;
        // Converts seconds to milliseconds, for example 30 seconds becomes 30000. A null ttr gives
        // 0.
        timeout = ttr != null ? ttr.seconds * 1000 : 0;
        sessionTimeout = detailedConversation.manualEttr;

        // Without a delay, latestSequence keeps the Java default 0 rather than -1.
        if (detailedConversation.delay != null) {
            latestSequence = detailedConversation.delay.tillWhen;
        }
        dataSource = FetchConversationManager.ConversationSource.UMS;

        dialogs = detailedConversation.dialogs;
        // Dialog.ensureDialogs receives this, so both calls come after every other field is
        // filled.
        if (dialogs == null) {
            Logger.INSTANCE.error("ConversationData", ErrorCode.ERR_00000061, "The data from server did not include any dialog, injecting an inducted dialog from the conversation's data");
            dialogs = Dialog.ensureDialogs(this);
        }
        // A closed conversation that the server reports with a single OPEN dialog has that array
        // replaced by dialogs built from the conversation's own data.
        if (dialogs.length == 1 && dialogs[0].state == DialogState.OPEN && state == ConversationState.CLOSE) {
            dialogs = Dialog.ensureDialogs(this);
        }
    }

    public ConversationData(String brandId, Conversation conversation) {
        this(brandId, conversation, new ArrayList<app.conversation.Dialog>());
    }

    /**
     * Only ids, state, close reason and end time come from the conversation. ttrType is forced to
     * NORMAL, and startTimestamp, unreadCount, participants, csatStatus and dataSource keep their
     * defaults.
     */
    public ConversationData(String brandId, Conversation conversation, ArrayList<app.conversation.Dialog> dialogs){
        this.brandId = brandId;
        this.conversationId = conversation.getConversationId();
        this.targetId = conversation.getTargetId();
        this.ttrType = TtrType.NORMAL;
        this.state = conversation.getState();
        this.requestId = -1;
        this.closeReason = conversation.getCloseReason();
        this.endTimestamp = conversation.getEndTimestamp();

        setDialogs(dialogs);
    }

    // Returns the first participant id, or an empty string if there is none
    private String extractConsumerId(Participants participants) {
        String consumerIdRes = "";

        String[] ids = participants.ids;
        if (ids != null && ids.length > 0) {
            return ids[0];
        }

        Logger.INSTANCE.error("ConversationData", ErrorCode.ERR_00000062, "Failed to retrieve the consumer id for conversation: " + Logger.INSTANCE.mask(participants));
        return consumerIdRes;
    }

    /**
     * Sorts in descending start order. With this at 100 and second at 200, the difference is -100,
     * so the method returns 1 and this record sorts after the newer one.
     */
    @Override
    public int compareTo(final ConversationData second) {
        long result = startTimestamp - second.startTimestamp;
        if (result < 0) {
            return 1;
        } else if (result > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Consumer ids take priority over agent ids. The method returns "" when participants is null
     * or both arrays are empty.
     */
    public String getPrimaryConsumerId() {
        // check for valid consumer id
        if (null != participants) {
            String[] consumerIds = participants.consumerIds;
            if (consumerIds.length > 0) {
                return consumerIds[0];
            }
        }
        // check for valid agent id
        if (null != participants) {
            String[] agentIds = participants.agentIds;
            if (agentIds.length > 0) {
                return agentIds[0];
            }
        }
        return "";
    }

    /**
     * A null or empty list leaves dialogs untouched. For example, the two-argument constructor
     * passes an empty list, so dialogs stays null and toString prints "dialogs: null". Each
     * element is converted with the history Dialog constructor, keeping list order.
     */
    public void setDialogs(ArrayList<app.conversation.Dialog> dialogsList){
        if (dialogsList != null && dialogsList.size() > 0){
            int dialogsSize = dialogsList.size();
            Dialog[] mDialogs = new Dialog[dialogsSize];
            for (int i = 0 ; i < dialogsSize ; i++){
                mDialogs[i] = new Dialog(dialogsList.get(i));
            }
            dialogs = mDialogs;
        }
    }

    @Override
    public String toString() {
        return "{ data: {conversationId: " + conversationId +
                ", state: " + state +
                ", dialogs: " + Arrays.toString(dialogs) +
                "} }";
    }
}
