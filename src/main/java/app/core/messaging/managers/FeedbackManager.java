/*
 * Tracks one pending satisfaction survey at a time and sends its single result over the socket.
 * onShown must come first: it records the brand and conversation and marks the survey shown in the
 * conversation store. submit or onSkipped then send a CsatRequest to the brand's connection URL
 * and clear the pending conversation. Any later answer is dropped with a warning until onShown is
 * called again.
 */
package app.core.messaging.managers;

import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.log.Logger;

import app.messaging.MessagingController;
import app.sdk.messaging.network.socket.requests.CsatRequest;

/**
 * The satisfaction survey (CSAT) of a closed conversation: the one the screen shows, marked shown
 * so that it is offered once, and its answer or skip sent to the server.
 */
public class FeedbackManager {
    private static final String TAG = "FeedbackManager";

    private final MessagingController controller;
    /**
     * brandId and conversationId are set together by onShown, but only conversationId is cleared
     * after sending, and send checks only that one.
     */
    private String brandId;
    private String conversationId;

    public FeedbackManager(MessagingController controller) {
        this.controller = controller;
    }

    /** The screen shows the survey of that closed conversation of the brand. */
    public void onShown(String brandId, String conversationId) {
        this.brandId = brandId;
        this.conversationId = conversationId;
        controller.conversationStore.markCsatShownFor(brandId, conversationId);
    }

    /** The consumer's answer: stars 1 to 5 (0 for none), yesNo 1 yes, 0 no, -1 none. */
    public void submit(int stars, int yesNo) {
        send(stars, yesNo, "FILLED");
    }

    /** The consumer skipped the survey. */
    public void onSkipped() {
        // -1 for both values means neither stars nor a yes/no answer.
        send(-1, -1, "SKIPPED");
    }

    /** The survey's one answer; a survey answered before, or none shown, sends nothing. */
    private void send(int stars, int yesNo, String status) {
        if (conversationId == null) {
            Logger.INSTANCE.warn(TAG, "No survey shown to answer");
            return;
        }
        SocketManager.getInstance().send(new CsatRequest(controller.brandManager.getConnectionUrl(brandId), conversationId, stars, yesNo, status));
        conversationId = null;
    }
}
