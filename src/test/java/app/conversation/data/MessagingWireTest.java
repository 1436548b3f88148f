/*
 * Runs the messaging requests and notification parsers against a shared backend server under
 * Robolectric. Before each test, connect logs in a fresh consumer under a brand unique to that
 * test and opens the socket with the consumer's token. It routes every incoming notification into
 * two blocking queues and subscribes to conversations. Helpers then wait on those queues with
 * ten-second limits. Conversation tests create a conversation over the socket and drive the agent
 * side through the server's console HTTP endpoints. The last two tests parse notification JSON
 * directly, without the server.
 */
package app.conversation.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.consumer.LoginTest;
import com.evdedex.infra.network.socket.GeneralMessageHandler;
import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.network.socket.ResponseHandler;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.api.request.PublishEventRequest;
import app.api.request.SubscribeConversationsRequest;
import app.api.request.SubscribeEventsRequest;
import app.conversation.ConversationData;
import app.conversation.data.history.ChangeResult;
import app.conversation.data.history.ContentType;
import app.conversation.data.history.Participants;
import app.conversation.data.notification.ChangeEvent;
import app.conversation.data.notification.ConversationChangeNotification;
import app.conversation.data.notification.MessagingEventNotification;
import app.conversation.data.types.AcceptStatus;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.conversation.data.types.TtrType;
import app.conversation.messages.content.TextMessage;
import app.conversation.request.SubscribeExConversationsRequest;
import app.conversation.request.SubscribeMessagingEventsRequest;
import app.core.messaging.managers.ConsumerConfig;
import app.messaging.MessagingController;
import app.messaging.accounts.AccountsController;
import app.sdk.messaging.connection.SubscriptionStore;
import app.sdk.messaging.network.socket.requests.ChangeTtrRequest;
import app.sdk.messaging.network.socket.requests.CloseDialogRequest;
import app.sdk.messaging.network.socket.requests.CreateConversationRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.Await;
import backend.BackendServer;
import backend.MessagingApi;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The messaging wire against the server: requests, their answers, and the notifications parsed into the conversation's data. */
@RunWith(RobolectricTestRunner.class)
public class MessagingWireTest {
    /**
     * The general socket handler in connect fills these queues, and nextConversation, nextData and
     * nextEvent drain them.
     */
    private final BlockingQueue<ConversationChangeNotification> conversations = new LinkedBlockingQueue<>();
    private final BlockingQueue<MessagingEventNotification> events = new LinkedBlockingQueue<>();
    private BackendServer server;
    private MessagingController controller;
    private String brand;
    private String url;
    private String conversationId;
    private String dialogId;
    private String consumerId;
    /**
     * This is volatile because the socket handler reads it on another thread while connect assigns
     * it. Until it is assigned, conversation notifications are dropped.
     */
    private volatile SubscriptionStore store;

    /** A request of the wire with the answer handler of a publish, and a timeout of its own. */
    static class Sent extends BaseRequest<PublishEventRequest.Response, Sent> {
        private final JsonRequest request;
        private final int timeout;
        private final long answerId;

        Sent(String url, JsonRequest request, int timeout, long answerId) {
            super(url);
            this.request = request;
            this.timeout = timeout;
            this.answerId = answerId;
        }

        @Override
        protected String getName() {
            return "Sent";
        }

        @Override
        protected String getBody() {
            // An answerId of 0 uses the request's own id. Any other value, such as Long.MAX_VALUE
            // in the timeout test, replaces it in the body, so the answer carries an id nothing is
            // waiting for.
            return request.toJsonString(answerId != 0 ? answerId : getRequestId());
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        protected ResponseHandler<PublishEventRequest.Response, Sent> getResponseHandler() {
            return new ResponseHandler<PublishEventRequest.Response, Sent>() {
                @Override
                public String getResponseType() {
                    // Answers of this type are parsed as PublishEventRequest.Response, which is
                    // why the subscribe request's status code is read through that class.
                    return "ms.PublishEventResponse";
                }

                @Override
                protected PublishEventRequest.Response parseResponse(JSONObject json) {
                    return new PublishEventRequest.Response(json);
                }

                @Override
                protected boolean handleResponse(PublishEventRequest.Response response) {
                    return true;
                }
            };
        }
    }

    /** The request's answer, or "failed". */
    static <T> Object send(BaseRequest<T, ?> request) throws Exception {
        // Completes with the typed response or the string "failed", so callers either cast the
        // result or compare it. get throws TimeoutException if neither arrives within ten seconds.
        CompletableFuture<Object> reply = new CompletableFuture<>();
        request.setCallback(new SocketRequestCallback<T>() {
            @Override
            public void onResponse(T response) {
                reply.complete(response);
            }

            @Override
            public void onFailure() {
                reply.complete("failed");
            }
        });
        SocketManager.getInstance().send(request);
        return reply.get(10, TimeUnit.SECONDS);
    }

    /** Logs a consumer in, opens the brand's socket with its JWT and subscribes to its conversations. */
    @Before
    public void connect() throws Exception {
        SdkComponents.instance.init(RuntimeEnvironment.getApplication());
        server = BackendServer.shared();
        // nanoTime makes the brand unique, so this run never sees conversations the shared server
        // kept from earlier tests.
        brand = "brand-wire-" + System.nanoTime();
        LoginTest.Outcome login = new LoginTest.Outcome();
        new ConsumerManager(RuntimeEnvironment.getApplication(), brand).login(new AuthCredentials(AuthType.UN_AUTH),
                server.getHost(), "5.8.0", Collections.emptyList(), "app", login);
        // Index 1 of the login outcome is cast to Consumer. Its id is kept for the timeout test
        // and its token authorizes the socket.
        Consumer consumer = (Consumer) login.await()[1];
        consumerId = consumer.getConsumerId();
        controller = new MessagingController();
        controller.brandManager = new AccountsController(new ConsumerConfig());
        // Points the brand's asyncMessagingEnt domain at the test server, so the connection URL
        // read next is for that server.
        controller.brandManager.updateCsdsDomains(brand, new HashMap<>(Collections.singletonMap("asyncMessagingEnt", server.getHost())));
        url = controller.brandManager.getConnectionUrl(brand);
        SocketManager.getInstance().setGeneralHandler(new GeneralMessageHandler() {
            @Override
            protected ResponseHandler handlerFor(String type) {
                // A handler is made per notification type. parseResponse filters and queues, and
                // it returns whether the notification was kept.
                return new ResponseHandler<Object, Object>() {
                    @Override
                    public String getResponseType() {
                        return type;
                    }

                    @Override
                    protected Object parseResponse(JSONObject json) throws JSONException {
                        // Sockets that earlier tests left open bring their notifications here too: this test's are kept.
                        if (type.equals(MessagingEventNotification.Companion.getType())) {
                            MessagingEventNotification notification = new MessagingEventNotification(json);
                            // An empty event batch is kept whatever its dialog. This is how create
                            // receives the empty batch the server sends right after subscribing.
                            return (notification.getEvents().isEmpty() || notification.getEvents().get(0).dialogId.equals(dialogId))
                                    && events.add(notification);
                        }
                        ConversationChangeNotification notification = new ConversationChangeNotification(json);
                        // Only notifications with this test's subscription id are kept. Any that
                        // arrive before store is set are dropped.
                        return store != null && notification.body.getSubscriptionId().equals(store.getSubscriptionId(brand))
                                && conversations.add(notification);
                    }

                    @Override
                    protected boolean handleResponse(Object added) {
                        return true;
                    }
                };
            }
        });
        com.evdedex.infra.message.SocketConnectionParams params = new com.evdedex.infra.message.SocketConnectionParams(url, 10000, Collections.emptyList());
        params.addHeader("Authorization", "jwt " + consumer.getLpToken());
        SocketManager.getInstance().connect(params);
        // Waits until the socket for this URL is OPEN, so the subscribe below is not sent on a
        // closed socket, where it would fail at once.
        Await.until(() -> SocketManager.getInstance().getState(url) == SocketState.OPEN);

        store = new SubscriptionStore(controller);
        Object subscribed = send(new SubscribeExConversationsRequest(store, 0, brand, url, consumer.getConsumerId()));
        String subscriptionId = ((SubscribeConversationsRequest.Response) subscribed).getBody().subscriptionId;
        // The store must record the id from the response. The first conversation notification
        // carries the same id, and reading it here drains it before any test runs.
        assertEquals(subscriptionId, store.getSubscriptionId(brand));
        assertEquals(subscriptionId, nextConversation().getSubscriptionId());
    }

    private ConversationChangeNotification.Body nextConversation() throws InterruptedException {
        // poll returns null after ten seconds, so a missing notification surfaces here as a
        // NullPointerException.
        return conversations.poll(10, TimeUnit.SECONDS).body;
    }

    private ChangeEvent nextEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS).getEvents().get(0);
    }

    /** The conversation's data from the next change notification. */
    private ConversationData nextData() throws InterruptedException {
        // Only the first change of the notification is read; later changes in the same batch are
        // ignored.
        ChangeResult result = nextConversation().getChanges()[0].result;
        return new ConversationData(result.details.getState(), result, brand);
    }

    /** Creates a conversation and subscribes to its dialog's events. */
    private ConversationData create() throws Exception {
        // Sent without waiting for an answer; the new conversation arrives instead as the next
        // change notification.
        SocketManager.getInstance().send(new CreateConversationRequest(controller, brand, brand, "TEMP_CONVERSATION", "TEMP_DIALOG"));
        ConversationData data = nextData();
        conversationId = data.conversationId;
        // dialogId is set before subscribing so that the event filter in connect keeps this
        // dialog's notifications.
        dialogId = data.dialogs[0].dialogId;
        Object subscribed = send(new SubscribeMessagingEventsRequest(url, conversationId, dialogId, 0));
        assertEquals(200, ((SubscribeEventsRequest.Response) subscribed).statusCode);
        // Takes the empty batch that follows the subscription, so that later nextEvent calls see
        // real events.
        assertEquals(0, events.poll(10, TimeUnit.SECONDS).getEvents().size());
        return data;
    }

    private void console(String action, String body) throws Exception {
        // Drives the agent side through the server's HTTP console. For example, action "accept"
        // posts to /console/{brand}/conversations/{conversationId}/accept. Any status other than
        // 200 fails the test.
        Request request = new Request.Builder().url("https://" + server.getHost() + "/console/" + brand + "/conversations/"
                + conversationId + "/" + action).post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void createAndPublish() throws Exception {
        ConversationData data = create();
        assertEquals(ConversationState.OPEN, data.state);
        assertEquals(TtrType.NORMAL, data.ttrType);
        assertEquals(DialogState.OPEN, data.dialogs[0].state);

        Object ack = send(new Sent(url, new PublishEventRequest(dialogId, null, new TextMessage("hello"),
                PublishEventRequest.EventType.ContentEvent, ContentType.text_plain, "event-1", null), 10000, 0));
        // The first event published in the new dialog gets sequence 0.
        assertEquals(0, ((PublishEventRequest.Response) ack).getResult().sequence);
        ChangeEvent published = nextEvent();
        assertEquals("event-1", published.eventId);
        assertEquals("hello", ((TextMessage) published.event.content).getText());
    }

    @Test
    public void agentEventsReachTheConsumer() throws Exception {
        create();
        console("accept", "{\"name\":\"Ann\"}");
        // Accepting changes the conversation, so its notification is drained before the message
        // events are read.
        nextConversation();
        console("message", "{\"text\":\"hi there\"}");
        console("chatState", "{\"chatState\":\"COMPOSING\"}");
        console("acceptStatus", "{\"status\":\"READ\",\"sequenceList\":[0]}");
        assertEquals("hi there", ((TextMessage) nextEvent().event.content).getText());
        assertEquals(com.evdedex.infra.message.ChatState.COMPOSING, nextEvent().event.chatState);
        ChangeEvent read = nextEvent();
        assertEquals(AcceptStatus.READ, read.event.acceptStatus);
        assertArrayEquals(new int[]{0}, read.event.sequenceList);
        // The read receipt for sequence 0 is itself the dialog's third event, so it carries
        // sequence 2.
        assertEquals(2, read.sequence);
    }

    @Test
    public void ttrAndCloseDialog() throws Exception {
        create();
        send(new ChangeTtrRequest(url, conversationId, TtrType.URGENT, 0));
        // The TTR change arrives as a conversation change notification, and the server's own
        // conversation list is checked as well.
        assertEquals(TtrType.URGENT, nextData().ttrType);
        assertEquals("URGENT", server.api(MessagingApi.class).conversations(brand).getJSONObject(0).getJSONObject("ttr").getString("ttrType"));

        assertEquals(200, closeDialog());
        ConversationData data = nextData();
        assertEquals(ConversationState.CLOSE, data.state);
        assertEquals(DialogState.CLOSE, data.dialogs[0].state);
        assertEquals("CONSUMER", data.closeReason.name());
        // A second close of the already closed dialog fails, and onError reports its message, here
        // the string "400", rather than an integer code.
        assertEquals("400", closeDialog());
    }

    /**
     * Resolves with the Integer code on success or with the error message String on failure, so
     * assertions compare against 200 or "400".
     */
    private Object closeDialog() throws Exception {
        CompletableFuture<Object> closed = new CompletableFuture<>();
        CloseDialogRequest close = new CloseDialogRequest(url, dialogId, conversationId, "Closed by Consumer");
        close.setResponseCallback(new com.evdedex.infra.ResponseCallback<Integer, Exception>() {
            @Override
            public void onSuccess(Integer code) {
                closed.complete(code);
            }

            @Override
            public void onError(Exception error) {
                closed.complete(error.getMessage());
            }
        });
        SocketManager.getInstance().send(close);
        return closed.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aRequestWithoutAnswerFailsAfterItsTimeout() throws Exception {
        // Any request works here, because only its answer id matters. Sent normally first, its
        // answer arrives and is read as a publish response with status 200.
        JsonRequest subscribe = new SubscribeConversationsRequest(consumerId, -1, 0, new String[]{""}, brand, 0, new String[]{"OPEN"});
        assertEquals(200, ((PublishEventRequest.Response) send(new Sent(url, subscribe, 10000, 0))).statusCode);
        // The server answers it under another id, so its own answer never comes.
        long start = System.currentTimeMillis();
        assertEquals("failed", send(new Sent(url, subscribe, 300, Long.MAX_VALUE)));
        // The lower bound checks that the request waited out its own 300 ms timeout rather than
        // failing early.
        assertTrue(System.currentTimeMillis() - start >= 300);
        // On a socket that is not open it fails at once.
        assertEquals("failed", send(new Sent(url + "&closed", subscribe, 10000, 0)));
    }

    @Test
    public void aBadItemIsDroppedAloneFromItsBatch() throws Exception {
        // The batch holds four changes: an unknown event type, a content event with no message, an
        // unknown chat state and a valid text event. Only sequence 3 survives, so bad items are
        // removed without failing the rest of the batch.
        MessagingEventNotification batch = new MessagingEventNotification(new JSONObject("{'body':{'changes':["
                + "{'sequence':0,'event':{'type':'NoSuchEvent'}},{'sequence':1,'event':{'type':'ContentEvent','contentType':'image/png'}},"
                + "{'sequence':2,'event':{'type':'ChatStateEvent','chatState':'DANCING'}},"
                + "{'sequence':3,'event':{'type':'ContentEvent','contentType':'text/plain','message':'ok'}}]}}"));
        assertEquals(1, batch.getEvents().size());
        assertEquals(3, batch.getEvents().get(0).sequence);
        // Conversation changes keep their positions. c1, which has no stage, becomes null at index
        // 0, while c2 stays at index 1.
        ConversationChangeNotification changes = new ConversationChangeNotification(new JSONObject("{'body':{'subscriptionId':'s','changes':["
                + "{'type':'UPSERT','result':{'convId':'c1','conversationDetails':{'state':'OPEN'}}},"
                + "{'type':'UPSERT','result':{'convId':'c2','conversationDetails':{'state':'OPEN','stage':'OPEN'}}}]}}"));
        assertNull(changes.body.getChanges()[0]);
        assertEquals("c2", changes.body.getChanges()[1].result.conversationId);
    }

    @Test
    public void partsTheServerLeavesOutOrSpellsInLowerCaseAreRead() throws Exception {
        // A conversation without its time to respond is a NORMAL one.
        ChangeResult result = new ConversationChangeNotification(new JSONObject("{'body':{'subscriptionId':'s','changes':["
                + "{'type':'UPSERT','result':{'convId':'c1','conversationDetails':{'state':'OPEN','stage':'OPEN','participants':[]}}}]}}"))
                .body.getChanges()[0].result;
        ConversationData data = new ConversationData(result.details.getState(), result, brand);
        assertEquals(TtrType.NORMAL, data.ttrType);
        assertEquals(0, data.timeout);
        // An originator's role in lower case, as dialogs' roles are read; a change without its event prints.
        MessagingEventNotification batch = new MessagingEventNotification(new JSONObject("{'body':{'changes':["
                + "{'sequence':0,'originatorMetadata':{'id':'c','role':'consumer'},"
                + "'event':{'type':'ContentEvent','contentType':'text/plain','message':'ok'}},{'sequence':1}]}}"));
        assertEquals(Participants.ParticipantRole.CONSUMER, batch.getEvents().get(0).originatorMetadata.role);
        assertEquals("null", batch.getEvents().get(1).toString());
    }
}
