/*
 * Subscribes to updates for one conversation in an account and records the resulting subscription.
 * getBody sends the account id, start version and conversation id together with fixed defaults and
 * a filter covering the OPEN, CLOSE and LOCKED states. When the reply carries a non-empty
 * subscription id, it is stored for the conversation and the conversation is flagged as
 * subscribed; with no id, only a warning is logged. The handler returns true in both cases.
 */
package app.conversation.request;

import android.text.TextUtils;

import app.conversation.data.types.ConversationState;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.BaseRequest;
import app.api.request.SubscribeConversationsRequest;
import app.sdk.messaging.connection.SubscriptionStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeExConversationsRequest extends BaseRequest<SubscribeConversationsRequest.Response, SubscribeExConversationsRequest> {

    private static final String TAG = "SubscribeExConversationsRequest";

    private SubscriptionStore subscriptionStore;
    private String accountId;
    /**
     * lastUpdate stays -1 because nothing in this class changes it; startVersion comes from the
     * caller.
     */
    private long lastUpdate = -1L, startVersion;
    private int startIndex = 0;
    /**
     * A single empty source id is always sent, since no member reassigns this array.
     */
    private String[] sourceIds = {""};
    private String conversationId;


    public SubscribeExConversationsRequest(SubscriptionStore subscriptionStore, long startVersion, String conversationId, String baseUrl, String accountId){
        super(baseUrl);
        this.subscriptionStore = subscriptionStore;
        this.startVersion = startVersion;
        this.conversationId = conversationId;
        this.accountId = accountId;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected String getBody() {
        // Built on each call from the enum names, giving the strings OPEN, CLOSE and LOCKED.
        String[] conversationStateFilter = new String[]{
                ConversationState.OPEN.name(), ConversationState.CLOSE.name(), ConversationState.LOCKED.name()
        };

        return new SubscribeConversationsRequest(
                accountId, lastUpdate, startVersion, sourceIds, conversationId, startIndex, conversationStateFilter
        ).toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<SubscribeConversationsRequest.Response, SubscribeExConversationsRequest> getResponseHandler() {
        return new ResponseHandler<SubscribeConversationsRequest.Response, SubscribeExConversationsRequest>() {
            @Override
            public String getResponseType() {
                return "cqm.SubscribeExConversationsResponse";
            }

            @Override
            protected SubscribeConversationsRequest.Response parseResponse(JSONObject jsonObject) throws JSONException {
                return new SubscribeConversationsRequest.Response(jsonObject);
            }

            @Override
            protected boolean handleResponse(SubscribeConversationsRequest.Response response) {
                SubscribeConversationsRequest.Response.Body body = response.getBody();

                String subscriptionId = body.subscriptionId;
                // TextUtils.isEmpty covers both null and an empty string, so neither is stored and
                // the conversation is not marked subscribed.
                if (TextUtils.isEmpty(subscriptionId)){
                    Logger.INSTANCE.warn(TAG, "No subscription Id! can't get updates!");
                    return true;
                }

                // The id is stored before the flag is set, so anything that sees the flag set here
                // can already find the id.
                subscriptionStore.storeSubscriptionId(conversationId, subscriptionId);
                subscriptionStore.setSubscribed(conversationId, true);
                return true;
            }
        };
    }
}
