/*
 * Dialog of a conversation, built from api json or from other dialog or conversation objects. It
 * holds participants, timestamps, type, channel and state. The json constructors fall back between
 * dialog id and conversation id, so neither stays empty when the other is known. The static
 * helpers give callers a non-empty dialogs array and a dialog id for a conversation. The open flag
 * is true only for OPEN, and each constructor and setState set it together with state.
 */
package app.conversation.data.history;

import android.text.TextUtils;

import app.conversation.data.types.CloseReason;
import app.conversation.data.types.DialogState;
import app.conversation.data.types.DialogType;
import app.conversation.CollaborationCallMetadata;
import app.conversation.ConversationData;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog of a conversation, parsed from the api json.
 * <p/>
 *
 */
public class Dialog extends Channel {
    public String convId;
    public String dialogId;
    /**
     * Holds CloseReason.parse of the closedBy string. ConversationDetails fills it with the
     * conversation's close reason when it is null.
     */
    public CloseReason closedBy;    // Nullable!

    @Deprecated
    private String[] participantIds;
    public Participants participants;
    public CollaborationCallMetadata metaData;

    public long creationTs;
    public long endTs;
    public long metaDataLastUpdateTs;
    public DialogType dialogType;
    public boolean open;
    public DialogState state;

    /**
     * Builds a single main messaging dialog from conversation-level data. It starts from an empty
     * json, so every parsed field gets its default before being overwritten here.
     */
    @Deprecated
    protected Dialog(ConversationData conversationData) {
        this(new JSONObject(), conversationData.conversationId);
        participantIds = conversationData.participants.getParticipantIds();
        participants = conversationData.participants;
        dialogType = DialogType.MAIN;
        channelType = ChannelType.MESSAGING;
        closedBy = conversationData.closeReason;
        setState(DialogState.of(conversationData.state));
        conversationData.getPrimaryConsumerId();
    }

    /**
     * Copies every field from the other dialog object after calling its validate, and derives open
     * from the copied state.
     */
    public Dialog(app.conversation.Dialog dw)
    {
        dw.validate();
        this.participants = dw.getParticipants();
        this.participantIds = participants.getParticipantIds();
        this.channelType = dw.getChannelType();
        this.dialogType = dw.getDialogType();
        this.convId = dw.getConversationId();
        this.dialogId = dw.getDialogId();
        this.closedBy = dw.getClosedBy();
        this.endTs = dw.getEndTimestamp();
        this.creationTs = dw.getStartTimestamp();
        this.state = dw.getState();
        this.open = state == DialogState.OPEN;
    }

    public Dialog(JSONObject json) {
        super(json);
        JSONArray participantsArr = json.optJSONArray("participants");
        if (participantsArr == null) {
            participantsArr = new JSONArray();
        }

        // participantIds keeps the json array's length, so missing or empty entries leave null
        // slots; for example, ["a", ""] gives {"a", null}.
        this.participantIds = new String[participantsArr.length()];
        String val;
        for (int i = 0; i < participantsArr.length(); i++) {
            val = participantsArr.optString(i);
            if (!TextUtils.isEmpty(val)) {
                this.participantIds[i] = val;
            }
        }

        parseParticipantsDetails(json);

        final JSONObject metaData = json.optJSONObject("metaData");
        if (metaData != null) {
            this.metaData = new CollaborationCallMetadata(metaData);
        }

        this.dialogId = json.optString("dialogId");
        this.closedBy = CloseReason.parse(json.optString("closedBy"));
        creationTs = json.optLong("creationTs", -1);
        metaDataLastUpdateTs = json.optLong("metaDataLastUpdateTs", -1);
        endTs = json.optLong("endTs", -1);
        json.optString("closedCause");

        this.dialogType = DialogType.parse(json.optString("dialogType"));
        this.channelType = ChannelType.parse(json.optString("channelType"));

        this.state = DialogState.parse(json.optString("state"));
        this.open = state == DialogState.OPEN;
    }

    /**
     * Picks the conversation id in this order: the argument, then the json's convId, then the
     * dialog id. A dialog id that is still empty then takes the conversation id. For example, no
     * argument, no convId and dialogId "d1" give convId "d1".
     */
    protected Dialog(JSONObject json, String convId) {
        this(json);
        this.convId = TextUtils.isEmpty(convId) ? json.optString("convId") : convId;
        if (TextUtils.isEmpty(this.convId)) {
            this.convId = TextUtils.isEmpty(dialogId) ? this.convId : dialogId;
        }

        if (TextUtils.isEmpty(this.dialogId)) {
            this.dialogId = this.convId;
        }
    }

    /**
     * Groups ids by role first, so each role is added once with its full list. Entries without an
     * id, or whose upper-cased role parses to null, are skipped. participants stays null when the
     * array is missing or empty, and that case is only logged.
     */
    private void parseParticipantsDetails(JSONObject json) {
        final JSONArray participantsDetails = json.optJSONArray("participantsDetails");
        if (participantsDetails != null && participantsDetails.length() > 0) {
            participants = new Participants();

            final HashMap<Participants.ParticipantRole, ArrayList<String>> pm = new HashMap<>();
            for (int i = 0; i < participantsDetails.length(); i++) {
                JSONObject pmbrObj = participantsDetails.optJSONObject(i);
                if (pmbrObj != null) {
                    final String id = pmbrObj.optString("id");
                    final String participantRole = pmbrObj.optString("role").toUpperCase();
                    if (!TextUtils.isEmpty(id)) {
                        final Participants.ParticipantRole role = Participants.ParticipantRole.parseUpperRole(participantRole);
                        if (role != null) {
                            if (pm.get(role) == null) {
                                pm.put(role, new ArrayList<String>());
                            }

                            pm.get(role).add(id);
                        }
                    }
                }
            }

            for (Participants.ParticipantRole role : pm.keySet()) {
                participants.addParticipantList(pm.get(role), role);
            }
        } else {
            final Logger logger = Logger.INSTANCE;
            logger.error("DialogData", ErrorCode.ERR_0000005D, "The 'participantsDetails' is empty / missing, is the server's version too old?");
        }
    }

    /**
     * Returns the conversation's own array when it has at least one dialog. Otherwise it logs
     * which case applies and returns a new one-element array built from the conversation data,
     * without storing it back.
     */
    public static Dialog[] ensureDialogs(ConversationData conversationData)
    {
        Dialog[] dials = conversationData.dialogs;
        if (dials == null || dials.length == 0) {
            // If there are no dialogs, we create a fake one from the conversation's data.
            Logger log = Logger.INSTANCE;
            ErrorCode ec;
            String msg;
            if (dials == null) {
                ec = ErrorCode.ERR_0000005E;
                msg = "Missing dialogs array! Creating a new one from the conversation's data.";
            } else {
                ec = ErrorCode.ERR_0000005F;
                msg = "Dialogs array is empty! Creating a new one from the conversation's data.";
            }
            log.error("DialogData", ec, msg);
            dials = new Dialog[] { new Dialog(conversationData) };
        }
        return dials;
    }

    /**
     * Uses the first dialog's id, and falls back to the conversation id when there is no first
     * dialog.
     */
    public static String dialogIdOf(ConversationData data) {
        Dialog[] dials = data.dialogs;
        if (dials == null || dials.length <= 0 || dials[0] == null) {
            return data.conversationId;
        } else {
            return dials[0].dialogId;
        }
    }

    /**
     * Assign state through this method rather than directly, so that open stays true only for
     * OPEN.
     */
    public void setState(DialogState state) {
        this.state = state;
        this.open = state == DialogState.OPEN;
    }

    @Override
    public String toString() {
        return "{ dialogId: " + dialogId + ", creationTs: " + creationTs + ", endTs: " + endTs + " }";
    }
}
