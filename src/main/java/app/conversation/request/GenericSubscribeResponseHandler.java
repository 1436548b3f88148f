/*
 * Handles the server's reply to a messaging-events subscription for one dialog. A response whose
 * status code is at most 201 counts as success, and its nested "body" object is inspected only to
 * log whether a subscription id came back; nothing is stored. A missing response or any higher
 * status instead tells SubscriptionManager that the conversation for the stored dialog id is
 * completed. JSON errors are rethrown unchecked through sneakyThrow, and every handled response
 * returns true.
 */
package app.conversation.request;

import app.conversation.fetch.SubscriptionManager;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.SubscribeEventsRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic implementation for subscribe response handling
 */
public final class GenericSubscribeResponseHandler extends ResponseHandler<SubscribeEventsRequest.Response,
        SubscribeMessagingEventsRequest> {

    /**
     * Dialog id reported to SubscriptionManager when the subscription fails; fixed for the life of
     * the handler.
     */
    private final String dialogId;

    public GenericSubscribeResponseHandler(String dialogId) {
        this.dialogId = dialogId;
    }

    @Override public String getResponseType() {
        return "GenericSubscribeResponse";
    }

    @Override protected boolean handleResponse(SubscribeEventsRequest.Response response) {
        try {
            // A null response also falls to the else branch and is treated as a failure; for
            // example status 201 succeeds, while 202 or 400 end the conversation.
            if (response != null && response.statusCode <= 201) {
                JSONObject json = response.getBody();
                if (json != null) {
                    JSONObject jsonBody = json.optJSONObject("body");
                    if (jsonBody != null) {
                        if (jsonBody.has("subscriptionId")) {
                            // The key is checked with has() first, so this read is not reached
                            // when the key is absent.
                            String subscriptionId = jsonBody.getString("subscriptionId");
                            Logger.INSTANCE.debug("SubMsgingEventsResponse", "'subscriptionId' == " + subscriptionId
                                    + ". Please review task LE-87598 !");
                        } else {
                            Logger.INSTANCE.warn("SubMsgingEventsResponse", "'subscriptionId' doesn't exist! please review task LE-87598 !");
                        }
                    }
                }
            } else {
                SubscriptionManager.Companion.notifyConversationCompleted(dialogId);
            }
            return true;
        } catch (JSONException e) {
            // sneakyThrow never returns; writing it as a throw tells the compiler the method ends
            // here, while the JSONException escapes without being declared or wrapped.
            throw sneakyThrow(e);
        }
    }

    @Override protected SubscribeEventsRequest.Response parseResponse(JSONObject json) {
        // A null JSON object is rejected before any Response is built.
        if (json == null) {
            throw new NullPointerException();
        }

        return new SubscribeEventsRequest.Response(json);
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
