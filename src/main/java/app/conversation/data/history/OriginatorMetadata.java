package app.conversation.data.history;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of the originator of an event.
 *
 */

public class OriginatorMetadata {
    public Participants.ParticipantRole role;

    /**
     * Returns null when the json is null, or when id or role is missing. The role is read as the
     * dialogs' roles are, ignoring case; an unknown role name gives a null role.
     */
    public static OriginatorMetadata fromJson(JSONObject omJson) {
        OriginatorMetadata em = null;
        if (omJson == null) {
            Logger.INSTANCE.debug("OriginatorMetadata", "fromJson: no OriginatorMetadata content");
        } else {
            em = new OriginatorMetadata();
            try {
                // The id is mandatory, parsing fails without it
                omJson.getString("id");
                em.role = Participants.ParticipantRole.parseRole(omJson.getString("role"));
            } catch (JSONException e) {
                Logger.INSTANCE.error("OriginatorMetadata", ErrorCode.ERR_00000059, "fromJson: missing mandatory information", e);
                em = null;
            }
        }
        return em;
    }
}
