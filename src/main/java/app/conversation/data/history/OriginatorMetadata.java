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
     * Returns null when the json is null, or when id or role is missing. An unknown role name
     * throws IllegalArgumentException from valueOf, which is not caught here.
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
                em.role = Participants.ParticipantRole.valueOf(omJson.getString("role"));
            } catch (JSONException e) {
                Logger.INSTANCE.error("OriginatorMetadata", ErrorCode.ERR_00000059, "fromJson: missing mandatory information", e);
                em = null;
            }
        }
        return em;
    }
}
