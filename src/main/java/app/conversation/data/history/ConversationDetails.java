/*
 * Parses a conversation from the messaging api json: timestamps, id, stage and state, info,
 * participants, close reason and dialogs. The constructor runs these steps in order because its
 * final dialog loop reads the close reason and the resolved state to fill gaps in each dialog.
 * Subclasses add their own fields after calling it, and SimpleConversationDetails passes a null id
 * so the json's convId is used.
 */
package app.conversation.data.history;

import android.text.TextUtils;

import app.conversation.data.types.CloseReason;
import app.conversation.data.types.ConversationInfo;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.exceptions.ConversationException;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the conversation entire details, parsed from the
 * messaging api json response.
 *
 */
public abstract class ConversationDetails {
    // General info
    public long startTs = -1;
    public long endTs = -1;
    public String conversationId;
    public Participants participants;
    public CloseReason closeReason;
    /**
     * @deprecated use {@link ConversationDetails#stage} instead
     */
    @Deprecated private ConversationState state;
    protected ConversationState stage;

    public ConversationInfo info;

    // The conversation dialogs. Not nullable!
    public Dialog[] dialogs;

    public ConversationDetails(JSONObject json, String conversationId) throws ConversationException, JSONException {
        endTs = json.optLong("endTs", -1);
        startTs = json.optLong("startTs", -1);
        // An explicit id takes precedence over the json's convId. If both are empty the
        // constructor throws, but only after the earlier fields are parsed.
        this.conversationId = conversationId != null ? conversationId : json.optString("convId");
        // -1 marks a missing timestamp, while an explicit 0 counts as bad data; for example,
        // startTs 0 throws ConversationException.
        if (startTs == 0 || endTs == 0) {
            throw new ConversationException("Bad startTs/endTs " + startTs + " / " + endTs);
        }

        // Must run before the dialog loop, because dialogs without their own state inherit
        // getState().
        parseStage(json);

        info = new ConversationInfo(json);

        final JSONArray participantsArr = json.optJSONArray("participants");
        if (participantsArr != null) {
            parseParticipants(participantsArr);
        }

        parseCloseReason(json);

        // Parse dialogs
        JSONArray dialogsArr = json.optJSONArray("dialogs");
        if (dialogsArr == null) {
            dialogsArr = new JSONArray();
        }

        if (TextUtils.isEmpty(this.conversationId)) {
            throw new ConversationException("Empty conversation id");
        }

        // There is one dialog per json entry, so the array is never null; when the dialogs key is
        // missing it is empty.
        this.dialogs = new Dialog[dialogsArr.length()];
        for (int i = 0; i < dialogsArr.length(); ++i) {
            Dialog dialog = Channel.createDialog(dialogsArr.getJSONObject(i), this.conversationId);
            // If details don't exist on the dialog level add them from the conversation level.
            if (dialog.closedBy == null) {
                dialog.closedBy = closeReason;
            }
            if (dialog.state == null) {
                dialog.setState(DialogState.of(getState()));
            }
            this.dialogs[i] = dialog;
        }
    }

    private void parseCloseReason(JSONObject json) {
        // Defaults to CONSUMER when closeReason is missing, empty or the literal text "null". Any
        // other name that is not a constant makes valueOf throw IllegalArgumentException out of
        // the constructor.
        closeReason = CloseReason.CONSUMER;
        String s = json.optString("closeReason");
        if (s != null && !TextUtils.isEmpty(s) && !s.equals("null")) {
            closeReason = CloseReason.valueOf(s);
        }
    }

    /**
     * Each entry adds its one id under its parsed role, and entries whose role parses to null are
     * dropped. An entry that is not a json object, or that fails in any other way, is logged and
     * skipped.
     */
    private void parseParticipants(JSONArray participantsArr) {
        this.participants = new Participants();
        for (int i = 0; i < participantsArr.length(); i++) {
            try {
                final JSONObject participant = (JSONObject) participantsArr.get(i);
                final String participantId = participant.optString("id");
                final Participants.ParticipantRole role = Participants.ParticipantRole.parseRole(participant.optString("role"));
                if (role != null && participantId != null) {
                    this.participants.addParticipants(new String[]{participantId}, role);
                }
            } catch (Exception e) {
                Logger.INSTANCE.error("ConversationHistoryDetails", ErrorCode.ERR_00000069, "Failed to parse participants list.", e);
            }
        }
    }

    /**
     * Fills both the newer stage and the deprecated state. When state is absent it copies stage,
     * or falls back to CLOSE if stage is absent too, so state ends up non-null. An unknown state
     * name throws IllegalArgumentException.
     */
    private void parseStage(JSONObject json) {
        if (json.has("stage")) {
            stage = ConversationState.parse(json.optString("stage"));
            Logger.INSTANCE.debug("ConversationHistoryDetails", "This JSON has stage field! JSON: " + json);
        } else {
            Logger.INSTANCE.error("ConversationHistoryDetails", ErrorCode.ERR_0000006A, "This JSON has NO stage field!");
        }

        String stateValue = json.optString("state");
        if (!TextUtils.isEmpty(stateValue)) {
            state = ConversationState.valueOf(stateValue);
        } else {
            final Logger logger = Logger.INSTANCE;
            logger.error("ConversationHistoryDetails", ErrorCode.ERR_0000006B, "parseStage: JSON does not have 'state' value.");
            if (stage != null) {
                state = stage;
                logger.debug("ConversationHistoryDetails", "parseStage: setting state to stage value (" + stage + ")");
            } else {
                logger.warn("ConversationHistoryDetails", "parseStage: setting state CLOSE");
                state = ConversationState.CLOSE;
            }
        }
    }


    /**
     * @return the stage if it is set, otherwise the state.
     */
    public ConversationState getState() {
        // A json with both fields therefore reports its stage, and one without stage reports its
        // state, which is CLOSE if that field was missing too.
        return stage == null ?
                state :
                stage;
    }
}
