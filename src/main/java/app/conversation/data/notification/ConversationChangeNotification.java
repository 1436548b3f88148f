/*
 * Parses a subscription change notification: the response code from the base class, then a body
 * holding the subscription id and its change entries. The static factory returns the socket
 * handler for this notification.
 */
package app.conversation.data.notification;

import android.text.TextUtils;

import app.conversation.data.ApiResponse;
import app.conversation.data.history.ChangeEntry;
import app.conversation.exceptions.ConversationException;
import app.messaging.MessagingController;
import app.messaging.socket.handlers.ConversationChangeHandler;

import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object contains the changes of a subscription.
 * This information can be Dialog and it's related events.
 *
 */

public class ConversationChangeNotification extends ApiResponse<ConversationChangeNotification.Body> {

    public Body body;

    public ConversationChangeNotification(JSONObject json) throws JSONException {
        super(json);
        // A missing body object throws JSONException, which fails the whole notification.
        body = new Body(json.getJSONObject("body"));
    }

    public static ResponseHandler create(MessagingController messaging) {
        return new ConversationChangeHandler(messaging);
    }

    public static class Body {

        private String subscriptionId;
        private ChangeEntry[] changes;

        /**
         * An empty or missing subscription id makes the body throw JSONException.
         */
        public Body(JSONObject json) throws JSONException {
            subscriptionId = json.optString("subscriptionId");
            if (TextUtils.isEmpty(subscriptionId)) {
                throw new JSONException("no subscription id");
            }
            // When changes is missing, the body gets an empty array.
            JSONArray trs = json.optJSONArray("changes");
            if (trs == null) {
                trs = new JSONArray();
            }

            // There is one slot per json entry. An entry that throws ConversationException is
            // logged and its slot left null, so readers of getChanges must expect null slots. A
            // JSONException from an entry still fails the whole body.
            changes = new ChangeEntry[trs.length()];
            for (int i = 0; i < changes.length; ++i) {
                try {
                    changes[i] = new ChangeEntry(trs.getJSONObject(i));
                } catch (ConversationException ce) {
                    Logger.INSTANCE.error("cqm.ExConversationChangeNotification", ErrorCode.ERR_000000AE, "Failed to parse JSON", ce);
                }
            }
        }

        public ChangeEntry[] getChanges() {
            return changes;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }
    }
}
