/*
 * Requests messaging events for one conversation and dialog, optionally starting from a given
 * sequence. getBody wraps the three values in a SubscribeEventsRequest, and each response goes to
 * a new GenericSubscribeResponseHandler bound to the same dialog id, so a failed subscription
 * reports that dialog's conversation as completed.
 */
package app.conversation.request;

import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.BaseRequest;
import app.api.request.SubscribeEventsRequest;

public final class SubscribeMessagingEventsRequest extends
        BaseRequest<SubscribeEventsRequest.Response, SubscribeMessagingEventsRequest> {

    private final String conversationId;
    private final String dialogId;
    /**
     * Boxed Integer, passed unchanged into SubscribeEventsRequest when the body is built.
     */
    private final Integer fromSequence;

    public SubscribeMessagingEventsRequest(String socketUrl,
            String conversationId, String dialogId,
            Integer fromSequence) {
        super(socketUrl);
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.fromSequence = fromSequence;
    }

    @Override
    protected String getBody() {
        return new SubscribeEventsRequest(conversationId, dialogId, fromSequence)
                .toJsonString(getRequestId());
    }

    @Override
    protected String getName() {
        return "ms.SubscribeMessagingEvents";
    }

    @Override
    protected ResponseHandler<SubscribeEventsRequest.Response, SubscribeMessagingEventsRequest> getResponseHandler() {
        return new GenericSubscribeResponseHandler(dialogId);
    }
}
