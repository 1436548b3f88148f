/*
 * Parses a collaboration-call payload from a JSON object into public string fields plus a numeric
 * expires value. It maps the notification key to an event-type string and writes the fields back
 * to JSON. It also answers state questions by comparing sessionState, notificationKey and mode
 * against CollaborationValues constants. The instance is filled once in the constructor and then
 * only read by the other methods, though the public fields can be changed directly.
 */
package app.conversation;

import com.evdedex.infra.log.Logger;
import com.evdedex.messaging.background.CollaborationValues;

import org.json.JSONException;
import org.json.JSONObject;

public class CollaborationCallMetadata {

    public String serviceId;
    public double expires;
    public String sessionState;
    public String dialogId;
    public String mode;
    public String notificationKey;
    public String callLink;

    /**
     * Each key is read only if present, in the order written. If a value can't be converted, for
     * example {"dialogId":"d1","expires":"soon","mode":"x"}, getDouble throws at expires and
     * parsing stops. That leaves dialogId "d1" and mode null. Absent keys leave strings null and
     * expires at 0.0. The exception is printed and not rethrown, so construction always finishes.
     */
    public CollaborationCallMetadata(JSONObject contentJson) {
        try {
            if (contentJson.has("dialogId")) {
                dialogId = contentJson.getString("dialogId");
            }
            if (contentJson.has("expires")) {
                expires = contentJson.getDouble("expires");
            }
            if (contentJson.has("sessionState")) {
                sessionState = contentJson.getString("sessionState");
            }
            if (contentJson.has("serviceId")) {
                serviceId = contentJson.getString("serviceId");
            }
            if (contentJson.has("mode")) {
                mode = contentJson.getString("mode");
            }
            if (contentJson.has("notificationKey")) {
                notificationKey = contentJson.getString("notificationKey");
            }
            if (contentJson.has("callLink")) {
                callLink = contentJson.getString("callLink");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The match is exact and case-sensitive. A null key or any other text, such as "Invited",
     * falls through to null, so callers must handle a null event type.
     */
    public String getCallEventType() {
        if ("invited".equals(notificationKey)) {
            return "COLLABORATION_CALL_INVITED";
        } else if ("accepted".equals(notificationKey)) {
            return "COLLABORATION_CALL_ACCEPTED";
        } else if ("declined".equals(notificationKey)) {
            return "COLLABORATION_CALL_DECLINED";
        } else if ("ended".equals(notificationKey)) {
            return "COLLABORATION_CALL_ENDED";
        } else if ("ended_by_consumer".equals(notificationKey)) {
            return "COLLABORATION_CALL_ENDED_BY_CONSUMER";
        } else if ("ended_by_agent".equals(notificationKey)) {
            return "COLLABORATION_CALL_ENDED_BY_AGENT";
        } else if ("timeout".equals(notificationKey)) {
            return "COLLABORATION_CALL_TIMEOUT";
        } else if ("not_joined".equals(notificationKey)) {
            return "COLLABORATION_CALL_NOT_JOINED";
        } else if ("joined".equals(notificationKey)) {
            return "COLLABORATION_CALL_JOINED";
        } else if ("cancel_invitation".equals(notificationKey)) {
            return "COLLABORATION_CALL_CANCEL_INVITATION";
        } else if ("consumer_left".equals(notificationKey)) {
            return "COLLABORATION_CALL_CONSUMER_LEFT";
        }
        return null;
    }

    /**
     * With org.json, put with a null value removes the key, so unset string fields are left out
     * rather than written as JSON null. expires is always written, as 0.0 when it was absent. put
     * throws for a NaN or infinite double, which is the case where this logs and returns null.
     */
    public JSONObject toJson(){
        JSONObject jsonInfo = null;
        try {
            jsonInfo = new JSONObject();
            jsonInfo.put("serviceId", serviceId);
            jsonInfo.put("expires", expires);
            jsonInfo.put("sessionState", sessionState);
            jsonInfo.put("dialogId", dialogId);
            jsonInfo.put("mode", mode);
            jsonInfo.put("notificationKey", notificationKey);
            jsonInfo.put("callLink", callLink);
        } catch (JSONException e) {
            Logger.INSTANCE.warn("CoBrowseMetadata", "getJsonString: error parsing quick reply json", e);
            return null;
        }
        return jsonInfo;
    }

    /**
     * The constant goes first in equals, so a null sessionState or notificationKey gives false
     * here and in every predicate below.
     */
    public boolean isSessionStateActive() {
        return CollaborationValues.SESSION_STATE_ACTIVE.equals(sessionState);
    }

    public boolean isSessionStatePending() {
        return CollaborationValues.SESSION_STATE_PENDING.equals(sessionState);
    }

    /**
     * && binds before ||, so this reads as (key invited or accepted, and call state active) or (key joined and call state active).
     */
    public boolean isCallActive() {
        return ((CollaborationValues.NOTIFICATION_KEY_INVITED.equals(notificationKey)
                || CollaborationValues.NOTIFICATION_KEY_ACCEPTED.equals(notificationKey))
                && CollaborationValues.CALL_SESSION_STATE_ACTIVE.equals(sessionState))
                || (CollaborationValues.NOTIFICATION_KEY_JOINED.equals(notificationKey))
                && CollaborationValues.CALL_SESSION_STATE_ACTIVE.equals(sessionState);
    }

    public boolean isCallInvited(){
        return CollaborationValues.NOTIFICATION_KEY_INVITED.equals(notificationKey);
    }

    /**
     * True only when the state is not active and is either pending or matches isCallActive.
     */
    public boolean isCallOngoing(){
        return (!isSessionStateActive() && (isSessionStatePending() || isCallActive()));
    }

    public boolean isCoBrowseMode(){
        return CollaborationValues.MODE_COBROWSE.equals(mode);
    }
}
