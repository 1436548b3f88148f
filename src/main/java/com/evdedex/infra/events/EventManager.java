/*
 * Builds event records as JSON, stores them per brand in a preference-backed cache and uploads
 * them to an event manager domain through SendLogsTask. logEvent caches one record, and for
 * conversation events it sends that record at once if a token is known. observeConsumer stores the
 * token and event ids when a consumer authenticates, then flushes that brand's cache. setDomain
 * flushes the cache when the domain changes. sendLogs needs both a token and a domain, and it
 * removes sent records from the cache only after a successful send.
 */
package com.evdedex.infra.events;

import android.content.Context;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.callback.AuthSubscriber;
import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.network.http.requests.SendLogsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {
    private String conversationId = "";
    private String brandId;
    private String appId = "";
    private String domain = "";
    /**
     * Stays null until an authenticated consumer is seen, and is null again if that consumer has
     * no auth params.
     */
    private List<String> eventIds;
    /**
     * Only init sets this, so without init, logEvent initializes the cache from its caller's
     * context on every call.
     */
    private boolean initialized;
    /**
     * Empty until observeConsumer sees an authenticated consumer with a token, and both sendLogs
     * and the immediate conversation send depend on it.
     */
    private String token = "";
    /**
     * Fully qualified because this cache class has the same simple name as the enclosing class.
     */
    private com.evdedex.infra.preferences.EventManager cache = new com.evdedex.infra.preferences.EventManager();

    public final void init(Context applicationContext, String brandId, String appId) {
        // setDomain uses this brandId when it flushes, so it stays null if init never ran.
        this.brandId = brandId;
        this.appId = appId;
        this.cache.initialize(applicationContext);
        this.initialized = true;
    }

    public void logEvent(String brandId, String transactionId, boolean isSuccess, EventType event, String errCode, String errMsg, Context context) {
        try {
            if (!this.initialized) {
                this.cache.initialize(context);
            }
            // Events with no transactionId are dropped before anything is cached or sent.
            if (transactionId == null || transactionId.length() == 0) {
                Logger.INSTANCE.debug("EventManagerService", "No transactionId found. Ignore event");
                return;
            }
            JSONObject eventData = new JSONObject();
            eventData.put("eventType", event.getValue());
            // The timestamp is epoch milliseconds taken when the event is logged, not when it is
            // sent.
            eventData.put("timestamp", System.currentTimeMillis());
            eventData.put("accountId", brandId);
            eventData.put("transactionId", transactionId);
            eventData.put("channel", "inapp");
            eventData.put("v", "1.0");
            eventData.put("reporter", "mobile_sdk_android");
            eventData.put("value", isSuccess);
            // appId is looked up only while empty, and every event carries it as outboundNumber.
            // A null brandId with an empty appId throws here.
            if (this.appId.length() == 0 && brandId.length() > 0) {
                Logger.INSTANCE.debug("EventManagerService", "logEvent: Missing appId, trying to get it from shared preference.");
                String value = LpPreferences.getInstance().getString("APP_ID_PREFERENCE_KEY", brandId, "");
                this.appId = value;
            }
            eventData.put("outboundNumber", this.appId);
            // conversationId is attached only to conversation events, and only after
            // setConversationId has stored a non-empty value.
            if (event == EventType.CONVERSATION) {
                CharSequence charSequence = this.conversationId;
                if (!(charSequence == null || charSequence.length() == 0)) {
                    eventData.put("conversationId", this.conversationId);
                }
            }
            if (!(errCode == null || errCode.length() == 0)) {
                eventData.put("errCode", errCode);
            }
            if (!(errMsg == null || errMsg.length() == 0)) {
                eventData.put("errMsg", errMsg);
            }
            Logger.INSTANCE.debug("EventManagerService", "Logging event '" + event.getValue() + "' with transactionId: " + transactionId);
            com.evdedex.infra.preferences.EventManager eventManager = this.cache;
            String jSONObject = eventData.toString();
            // The record is cached before any send, so it stays available for a later flush if the
            // send fails.
            eventManager.addEvent(jSONObject, brandId);
            // Delivery and read events are only cached here, and they go out with the next
            // sendCachedLogs.
            if (event == EventType.CONVERSATION) {
                if (!(token == null || token.length() == 0)) {
                    // Sends only this event, and a successful send clears only it from the
                    // brand's cached events.
                    sendLogs(brandId, this.token, new ArrayList<>(Arrays.asList(eventData)), this.eventIds);
                }
            }
        } catch (Exception e) {
            // Any exception, including a null event or a JSON failure, is logged and swallowed, so
            // whether the record was cached depends on where the failure happened.
            Logger.INSTANCE.error("EventManagerService", ErrorCode.ERR_0000015A, "Failed to log Event Manager event to log preferences");
        }
    }

    /**
     * Parses every cached string for the brand into a JSONObject and sends them all in one batch.
     * This method has no catch, so a string that fails to parse is rethrown unchanged to the
     * caller through sneakyThrow.
     */
    public final void sendCachedLogs(String brandId, String token, List<String> eventIds) {
        Set events = this.cache.getEvents(brandId);
        if (events == null || events.isEmpty()) {
            Logger.INSTANCE.info("EventManagerService", "sendLogsToEventManager: No logs found in cache.");
            return;
        }
        ArrayList eventsJsonList = new ArrayList();
        Iterator it = events.iterator();
        try {
            while (it.hasNext()) {
                eventsJsonList.add(new JSONObject((String) it.next()));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        sendLogs(brandId, token, eventsJsonList, eventIds);
    }

    /**
     * Returns this so calls can be chained. The value persists and is attached to every later
     * conversation event.
     */
    public final EventManager setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public final void setDomain(String domain) {
        CharSequence charSequence = this.domain;
        // Setting the same non-empty domain again does nothing; an empty current domain or a
        // different value is replaced and may trigger a flush.
        if (charSequence == null || charSequence.length() == 0 || !this.domain.equals(domain)) {
            this.domain = domain;
            if (!(token == null || token.length() == 0)) {
                // The flush runs against the brandId from init and the token and eventIds from the
                // last authentication.
                sendCachedLogs(this.brandId, this.token, this.eventIds);
            }
        }
    }

    public final void observeConsumer(ConsumerManager consumerManager) {
        consumerManager.addSubscription(new AuthSubscriber() {
            @Override
            public void onAuthStateChanged(ConsumerManager.AuthState oldState, ConsumerManager.AuthState newState, Consumer oldConsumer, Consumer newConsumer) {
                // Other auth states, or a consumer with no brand or token, leave the stored token
                // and eventIds as they were.
                if (newState == ConsumerManager.AuthState.AUTHENTICATED && newConsumer != null) {
                    if (newConsumer.getBrandId() != null && newConsumer.getLpToken() != null) {
                        EventManager.this.token = newConsumer.getLpToken();
                        EventManager eventManager = EventManager.this;
                        AuthCredentials authParams = newConsumer.getAuthParams();
                        eventManager.eventIds = authParams != null ? authParams.getEventIds() : null;
                        EventManager.this.sendCachedLogs(newConsumer.getBrandId(), EventManager.this.token, EventManager.this.eventIds);
                    }
                }
            }
        });
    }

    /**
     * The guard below checks the stored token field, while the request itself carries the token
     * argument.
     */
    private final void sendLogs(final String brandId, String token, List<? extends JSONObject> eventsJsonList, List<String> eventIds) {
        try {
            CharSequence charSequence = this.token;
            if (charSequence == null || charSequence.length() == 0) {
                Logger.INSTANCE.error("EventManagerService", ErrorCode.ERR_0000015B, "sendLogsToEventManager: Failed to send logs to Event Manager. Missing Token");
                return;
            }
            charSequence = this.domain;
            if (charSequence == null || charSequence.length() == 0) {
                // If no domain is set yet, the one stored in app-level preferences is used, and it
                // is written to the field even when it is null.
                String string = LpPreferences.getInstance().getString("site_settings_event_manager_domain_preference_key", "appLevelPreferences", null);
                this.domain = string;
                if (string == null || string.length() == 0) {
                    Logger.INSTANCE.error("EventManagerService", ErrorCode.ERR_0000015B, "sendLogsToEventManager: Failed to send logs to Event Manager. Missing domain");
                    return;
                }
            }
            Logger.INSTANCE.debug("EventManagerService", "sendLogsToEventManager: Sending logs to event manager....");
            // The request runs asynchronously, so the callbacks below fire after this method has
            // returned.
            new SendLogsTask(this.domain, brandId, token, eventsJsonList, eventIds, new ResponseCallback<String, Exception>() {
                @Override
                public void onError(Exception exception) {
                    Logger.INSTANCE.error("EventManagerService", ErrorCode.ERR_0000015B, "sendLogsToEventManager: Failed to send logs to event manager. {" + exception + "}");
                }

                @Override
                public void onSuccess(String result) {
                    Logger.INSTANCE.info("EventManagerService", "sendLogsToEventManager: Successfully " + result + " events by event manager. Clear events from cache");
                    // Cleared only on success; on error the events stay cached for the next flush.
                    // Only the events sent are cleared; others cached meanwhile stay.
                    List<String> sentEvents = new ArrayList<>();
                    for (JSONObject sentEvent : eventsJsonList) {
                        // logEvent cached eventData.toString(), so a record sent straight from
                        // logEvent gives the same string for clearEvents to match.
                        sentEvents.add(sentEvent.toString());
                    }
                    cache.clearEvents(brandId, sentEvents);
                }
            }).execute();
        } catch (Exception e) {
            // Failures thrown while building or starting the task are only logged, and the cache
            // is left untouched.
            Logger.INSTANCE.error("EventManagerService", ErrorCode.ERR_0000015B, "sendLogsToEventManager: Failed to send logs to event manager. {" + e + "}");
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and the original exception propagates. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
