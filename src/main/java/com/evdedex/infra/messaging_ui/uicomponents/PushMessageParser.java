/*
 * Parsing is done by a single static method that checks the text first, then reads the payload
 * JSON, then copies fields into a new PushMessage. It returns null at the first check that fails.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.text.TextUtils;

import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Reads a push message from the push's data: "message" (its text), "title", "backendService",
 * "collapse_key" and "payload", the JSON of the conversation's event (conversationId, eventId,
 * agentName, the event manager's transactionId, and for a campaign's push leCampaignId, leEngagementId, isOutboundCampaign and its
 * lookBackPeriod in ms).
 */
public final class PushMessageParser {
    private static final String TAG = "PushMessageParser";

    private PushMessageParser() {
    }

    /** The push message, or null when the data hold no text or an unreadable payload. */
    public static PushMessage parse(String brandId, Context context, Map<String, String> data) {
        String text = data.get("message");
        if (TextUtils.isEmpty(text)) {
            Logger.INSTANCE.warn(TAG, "Push without text ignored");
            return null;
        }
        JSONObject payload;
        try {
            // A missing payload is read as an empty object, so every payload field below stays
            // null and no campaign info is set.
            payload = new JSONObject(data.containsKey("payload") ? data.get("payload") : "{}");
        } catch (JSONException e) {
            Logger.INSTANCE.warn(TAG, "Push with an unreadable payload ignored", e);
            return null;
        }
        // Each null fallback leaves a field null, not an empty string, when its key is absent.
        PushMessage message = new PushMessage(brandId, payload.optString("agentName", null), text);
        message.setConversationId(payload.optString("conversationId", null));
        message.setEventId(payload.optString("eventId", null));
        message.setSubject(payload.optString("transactionId", null));
        message.setTitle(data.get("title"));
        message.setBackendService(data.get("backendService"));
        message.setCollapseKey(data.get("collapse_key"));
        // The raw payload string is kept as received, and it is null when the data had none.
        message.setPayload(data.get("payload"));
        // Campaign info needs both ids, and isOutboundCampaign defaults to false when absent. A
        // TTL is set only here, and it is -1 when no lookBackPeriod is given.
        if (payload.has("leCampaignId") && payload.has("leEngagementId")) {
            message.setAppInfo(new CampaignInfo(payload.optLong("leCampaignId"), payload.optLong("leEngagementId"),
                    payload.optBoolean("isOutboundCampaign")));
            message.setTtl(payload.optLong("lookBackPeriod", -1L));
        }
        return message;
    }
}
