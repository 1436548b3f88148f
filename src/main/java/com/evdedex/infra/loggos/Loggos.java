/*
 * initialize must run before uploadAnalytics; until then the domain is null and every upload fails
 * at once. uploadAnalytics only iterates the queue and removes nothing, so taking sent events off
 * the queue is left to whoever owns it. LoggosUploader does the actual sending.
 */
package com.evdedex.infra.loggos;

import com.evdedex.infra.analytics.AnalyticsEvent;
import com.evdedex.infra.analytics.EventProperty;
import com.evdedex.infra.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics client of the loggos service: turns queued analytics events into log entries and
 * uploads them to the domain it was initialized with.
 */
public class Loggos {

    private static final String TAG = "Loggos";

    /**
     * At most this many events go in one upload; AnalyticsService removes as many after a success.
     */
    private static final int BATCH_SIZE = 10;

    /**
     * Both fields are volatile, so a thread calling uploadAnalytics sees the values that
     * initialize set on another thread.
     */
    private volatile String domain;
    private volatile List<String> certificates = new ArrayList<>();

    public void initialize(String domain, String brandId, List<String> certificates) {
        Logger.INSTANCE.debug(TAG, "initialize: loggos domain " + domain + " for brand " + brandId);
        // certificates is written before domain, so a reader that sees the new domain also sees
        // its certificates.
        this.certificates = certificates;
        this.domain = domain;
    }

    /**
     * Sends the first events of the queue, each one entry with the user properties, its action name
     * and its own properties. Every path ends in one call of the callback.
     */
    public void uploadAnalytics(HashMap<String, Object> userProperties, LinkedBlockingQueue<AnalyticsEvent> events,
                                LoggosUploader.Callback callback) {
        List<JSONObject> list = new ArrayList<>();
        try {
            for (AnalyticsEvent event : events) {
                // A queue of 25 events yields entries for the first 10, and the other 15 stay
                // queued for later calls.
                if (list.size() == BATCH_SIZE) {
                    break;
                }
                // Each entry starts as a copy of the user properties, so an event property with
                // the same name as a user property, or one named actionName, overwrites it.
                JSONObject entry = new JSONObject(userProperties).put("actionName", event.getActionName());
                for (EventProperty property : event.getEventProperties()) {
                    entry.put(property.getName(), property.getValue());
                }
                list.add(entry);
            }
        } catch (JSONException e) {
            // The callback gets the entries built so far, which may be fewer than a full batch.
            callback.onFailure(list, e);
            return;
        }
        // An empty domain counts as not initialized, the same as null.
        if (domain == null || domain.isEmpty()) {
            callback.onFailure(list, new Exception("Loggos is not initialized."));
        } else if (list.isEmpty()) {
            // Nothing to send; the uploader would return without calling back.
            callback.onSuccess("");
        } else {
            new LoggosUploader().uploadReport(domain, list, certificates, callback);
        }
    }
}
