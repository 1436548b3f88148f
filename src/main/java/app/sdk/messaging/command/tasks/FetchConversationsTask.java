/*
 * Session task that merges two lists of conversations. execute waits on the brand's Connection for
 * the conversations from the subscription's first notification. fetchHistory then asks the history
 * service over HTTP for the consumer's conversations, and update hands both lists to
 * FetchConversationManager before reporting success to the task's listener. The history request
 * never fails the task: errors and bad JSON only reduce what gets merged.
 */
package app.sdk.messaging.command.tasks;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.request.UrlHttpRequest;

import app.conversation.ConversationData;
import app.conversation.data.history.SimpleConversationDetails;
import app.conversation.fetch.FetchConversationManager;
import app.conversation.fetch.SimpleTask;
import app.messaging.MessagingController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A session step: takes the conversations of the session's subscription (UMS) and the
 * consumer's closed conversations from the history service (INCA), and hands both to
 * FetchConversationManager.updateConversations. Without the history the UMS ones are used alone.
 */
public class FetchConversationsTask extends SimpleTask {
    private static final String TAG = "FetchConversationsTask";

    private final MessagingController controller;

    public FetchConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    /** The URL of the history service's path for the brand, with the consumer's token. */
    public static UrlHttpRequest historyRequest(MessagingController controller, String brandId, String path) {
        UrlHttpRequest request = new UrlHttpRequest("https://" + controller.brandManager.getServiceUrl(brandId, "msgHist")
                + "/history/api/account/" + brandId + path);
        request.addHeader("Authorization", "jwt " + controller.brandManager.getJwt(brandId));
        request.setCertificates(controller.brandManager.getCertificatePinningKeys(brandId));
        request.setTimeout(30000);
        return request;
    }

    @Override
    public void execute() {
        // Only onSuccess is overridden. The task continues when the first notification's list
        // arrives, or at once if that list came earlier.
        controller.connectionHandler.getConnection(brandId).onFirstConversations(new ResponseCallback<List<ConversationData>, Exception>() {
            @Override
            public void onSuccess(List<ConversationData> conversations) {
                fetchHistory(conversations);
            }
        });
    }

    private void fetchHistory(List<ConversationData> umsConversations) {
        UrlHttpRequest request = historyRequest(controller, brandId, "/conversations");
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                List<ConversationData> incaConversations = new ArrayList<>();
                try {
                    // Conversations are added one at a time, so if the third one fails to parse,
                    // the first two are still merged. A missing "conversations" array leaves the
                    // list empty.
                    JSONArray conversations = new JSONObject(response).getJSONArray("conversations");
                    for (int i = 0; i < conversations.length(); i++) {
                        incaConversations.add(new ConversationData(new SimpleConversationDetails(conversations.getJSONObject(i)), brandId));
                    }
                } catch (Exception e) {
                    Logger.INSTANCE.warn(TAG, "Bad history of brand " + brandId, e);
                }
                update(umsConversations, incaConversations);
            }

            @Override
            public void onError(Exception e) {
                Logger.INSTANCE.warn(TAG, "No history of brand " + brandId, e);
                // Here the history list is passed as null, unlike the possibly empty list that a
                // bad answer produces.
                update(umsConversations, null);
            }
        });
        RequestDispatcher.dispatch(request);
    }

    private void update(List<ConversationData> umsConversations, List<ConversationData> incaConversations) {
        new FetchConversationManager(controller).updateConversations(brandId, umsConversations, incaConversations);
        // The listener always hears success, whatever happened to the history request.
        listener.onSuccess();
    }
}
