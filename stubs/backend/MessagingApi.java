/*
 * Stand-in for the messaging service: the consumer's websocket
 * /ws_api/account/{brand}/messaging/consumer with the requests, answers and notifications of the
 * messaging wire (subscribe to conversations and to a dialog's events, create a conversation,
 * publish events, update TTR, close a dialog or conversation, answer its satisfaction survey, set
 * and get profiles, upload a file, temporary URLs of the file service (FilesApi), a secure form's
 * submission (FormsApi), whose state follows the consumer's events). It keeps, per brand, the
 * conversations with their MAIN (and co-browse) dialogs, each dialog's events numbered from 0, the
 * user profiles, the uploaded files, and each socket's subscriptions. It can drop a consumer's
 * sockets and refuse new ones (503) until let in again, as a server may. The agent's side
 * (ConsoleApi, tests) goes through the
 * public methods, on the same state and notification paths.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingApi implements BackendServer.Api {
    /** The time to respond of a new conversation, in seconds. */
    private static final long NORMAL_TTR_SECONDS = 600;

    private final IdpApi idp;
    private final FilesApi files;
    private final FormsApi forms;
    private final Map<String, Brand> brands = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Consumers whose sockets are refused. */
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    MessagingApi(IdpApi idp, FilesApi files, FormsApi forms) {
        this.idp = idp;
        this.files = files;
        this.forms = forms;
    }

    private static final class Brand {
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        final Map<String, Dialog> dialogs = new HashMap<>();
        final Map<String, JSONObject> profiles = new HashMap<>();
        final Map<String, String> agentsByName = new HashMap<>();
        final List<JSONObject> uploads = new ArrayList<>();
    }

    private static final class Conversation {
        final String id = UUID.randomUUID().toString();
        final String brand;
        final String consumerId;
        final long startTs = System.currentTimeMillis();
        final List<Dialog> dialogs = new ArrayList<>();
        String state = "OPEN";
        String closeReason;
        long endTs = -1;
        String ttrType = "NORMAL";
        long ttrValue = NORMAL_TTR_SECONDS;
        JSONObject delay;
        JSONObject csat;
        String agentId;

        Conversation(String brand, String consumerId) {
            this.brand = brand;
            this.consumerId = consumerId;
        }

        Dialog openDialog() {
            for (Dialog dialog : dialogs) {
                if (dialog.state.equals("OPEN")) {
                    return dialog;
                }
            }
            throw new IllegalStateException("conversation " + id + " is closed");
        }
    }

    private static final class Dialog {
        final String id = UUID.randomUUID().toString();
        final Conversation conversation;
        final long creationTs = System.currentTimeMillis();
        final List<JSONObject> events = new ArrayList<>();
        /** MESSAGING, or COBROWSE for the agent's co-browse session. */
        String channel = "MESSAGING";
        String state = "OPEN";
        String closedBy;
        String closedCause;
        long endTs = -1;

        Dialog(Conversation conversation) {
            this.conversation = conversation;
        }
    }

    /** One consumer's socket and what it subscribed to. */
    private final class Session extends WebSocketListener {
        final String brand;
        final String consumerId;
        final Map<String, String> dialogSubscriptions = new HashMap<>();
        final Set<String> states = new HashSet<>();
        String conversationsSubscription;
        WebSocket socket;

        Session(String brand, String consumerId) {
            this.brand = brand;
            this.consumerId = consumerId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            receive(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(this);
        }
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) {
        String[] parts = path.split("/");
        // /ws_api/account/{brand}/messaging/consumer
        if (parts.length != 6 || !parts[1].equals("ws_api") || !parts[4].equals("messaging") || !parts[5].equals("consumer")) {
            return null;
        }
        String consumerId = idp.consumerOf(request);
        if (consumerId == null) {
            return BackendServer.json(401, "{\"error\":\"not authorized\"}");
        }
        if (refused.contains(consumerId)) {
            return BackendServer.json(503, "{\"error\":\"unavailable\"}");
        }
        return new MockResponse().withWebSocketUpgrade(new Session(parts[3], consumerId));
    }

    private synchronized void receive(Session session, String text) {
        long requestId = -1;
        try {
            JSONObject request = new JSONObject(text);
            requestId = request.getLong("id");
            JSONObject body = request.has("body") ? request.getJSONObject("body") : new JSONObject();
            String type = request.getString("type");
            switch (type) {
                case "cqm.SubscribeExConversations":
                    subscribeConversations(session, requestId, body);
                    break;
                case "ms.SubscribeMessagingEvents":
                    subscribeEvents(session, requestId, body);
                    break;
                case "ms.PublishEvent": {
                    Dialog dialog = dialog(session, body.getString("dialogId"));
                    JSONObject change = publish(dialog, session.consumerId, "CONSUMER", body.optString("eventId", null),
                            body.getJSONObject("event"));
                    answer(session, requestId, 200, "ms.PublishEventResponse", new JSONObject().put("sequence", change.getInt("sequence")));
                    formEvent(dialog, change.getJSONObject("event"));
                    eventPublished(dialog, change);
                    break;
                }
                case "ms.GenerateURLForUploadFile":
                    answer(session, requestId, 200, "ms.GenerateURLForUploadFileResponse",
                            files.uploadUrl(session.brand, body.getString("fileType").toLowerCase()));
                    break;
                case "ms.GenerateURLForDownloadFile":
                    answer(session, requestId, 200, "ms.GenerateURLForDownloadFileResponse", files.downloadUrl(body.getString("relativePath")));
                    break;
                case "ms.GenerateUploadToken": {
                    JSONObject invitation = invitation(dialog(session, body.getString("dialogId")), "invitationId", body.getString("invitationId"));
                    if (invitation == null) {
                        throw new IllegalArgumentException("no form invitation " + body.getString("invitationId"));
                    }
                    answer(session, requestId, 200, "ms.GenerateUploadTokenResponse", forms.issue(session.brand,
                            invitation.getString("invitationId"), invitation.getString("formId"), invitation.getString("title")));
                    break;
                }
                case "cm.ConsumerRequestConversation": {
                    Conversation conversation = newConversation(session.brand, session.consumerId);
                    answer(session, requestId, 200, "cm.RequestConversationResponse",
                            new JSONObject().put("conversationId", conversation.id).put("dialogId", conversation.dialogs.get(0).id));
                    conversationChanged(conversation);
                    break;
                }
                case "cm.UpdateConversationField":
                    updateConversation(session, requestId, body);
                    break;
                case "userprofile.GetUserProfile":
                    answer(session, requestId, 200, "userprofile.GetUserProfileResponse", profile(session.brand, body.getString("userId")));
                    break;
                case "ms.UploadFile":
                    brand(session.brand).uploads.add(body);
                    answer(session, requestId, 200, "StringResponse", "OK");
                    break;
                case "userprofile.SetUserProfile":
                    brand(session.brand).profiles.put(session.consumerId, body);
                    answer(session, requestId, 200, "StringResponse", "OK");
                    break;
                default:
                    answer(session, requestId, 400, "StringResponse", "unknown request type " + type);
            }
        } catch (JSONException | RuntimeException e) {
            answer(session, requestId, 400, "StringResponse", String.valueOf(e.getMessage()));
        }
    }

    private void subscribeConversations(Session session, long requestId, JSONObject body) throws JSONException {
        session.conversationsSubscription = UUID.randomUUID().toString();
        session.states.clear();
        JSONArray states = body.optJSONArray("convState") != null ? body.getJSONArray("convState") : new JSONArray().put("OPEN");
        for (int i = 0; i < states.length(); i++) {
            session.states.add(states.getString(i));
        }
        answer(session, requestId, 200, "cqm.SubscribeExConversationsResponse",
                new JSONObject().put("subscriptionId", session.conversationsSubscription));
        List<Conversation> matching = new ArrayList<>();
        for (Conversation conversation : brand(session.brand).conversations.values()) {
            if (conversation.consumerId.equals(session.consumerId) && session.states.contains(conversation.state)) {
                matching.add(conversation);
            }
        }
        send(session, conversationsNotification(session, matching));
    }

    private void subscribeEvents(Session session, long requestId, JSONObject body) throws JSONException {
        Dialog dialog = dialog(session, body.getString("dialogId"));
        String subscriptionId = UUID.randomUUID().toString();
        session.dialogSubscriptions.put(dialog.id, subscriptionId);
        answer(session, requestId, 200, "GenericSubscribeResponse", new JSONObject().put("subscriptionId", subscriptionId));
        send(session, eventsNotification(events(dialog, body.optInt("fromSeq", 0))));
    }

    private void updateConversation(Session session, long requestId, JSONObject body) throws JSONException {
        Conversation conversation = conversation(session.brand, body.getString("conversationId"));
        if (!conversation.consumerId.equals(session.consumerId)) {
            throw new IllegalArgumentException("not the consumer's conversation");
        }
        JSONArray fields = body.getJSONArray("conversationField");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            switch (field.getString("field")) {
                case "ConversationStateField":
                    if (!field.getString("conversationState").equals("CLOSE")) {
                        throw new IllegalArgumentException("unsupported state " + field.getString("conversationState"));
                    }
                    close(conversation, "CONSUMER", null);
                    break;
                case "CSATField":
                    if (!conversation.state.equals("CLOSE")) {
                        throw new IllegalStateException("conversation " + conversation.id + " is open");
                    }
                    conversation.csat = field;
                    break;
                case "TTRField":
                    conversation.ttrType = field.getString("ttrType");
                    conversation.ttrValue = field.optLong("value", conversation.ttrValue);
                    break;
                case "DialogChange": {
                    JSONObject change = field.getJSONObject("dialog");
                    Dialog dialog = dialog(session, change.getString("dialogId"));
                    if (dialog.conversation != conversation || !change.getString("state").equals("CLOSE")) {
                        throw new IllegalArgumentException("unsupported dialog change " + change);
                    }
                    if (!dialog.state.equals("OPEN")) {
                        throw new IllegalStateException("dialog " + dialog.id + " is already closed");
                    }
                    closeDialog(dialog, "CONSUMER", change.optString("closedCause", null));
                    if (conversation.dialogs.stream().noneMatch(other -> other.state.equals("OPEN") && other.channel.equals("MESSAGING"))) {
                        close(conversation, "CONSUMER", null);
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown field " + field.getString("field"));
            }
        }
        answer(session, requestId, 200, "StringResponse", "OK");
        conversationChanged(conversation);
    }

    private void close(Conversation conversation, String reason, String cause) {
        if (!conversation.state.equals("OPEN")) {
            throw new IllegalStateException("conversation " + conversation.id + " is already closed");
        }
        conversation.state = "CLOSE";
        conversation.closeReason = reason;
        conversation.endTs = System.currentTimeMillis();
        for (Dialog dialog : conversation.dialogs) {
            if (dialog.state.equals("OPEN")) {
                closeDialog(dialog, reason, cause);
            }
        }
    }

    private static void closeDialog(Dialog dialog, String reason, String cause) {
        dialog.state = "CLOSE";
        dialog.closedBy = reason;
        dialog.closedCause = cause;
        dialog.endTs = System.currentTimeMillis();
    }

    /** Gives the event the dialog's next sequence and keeps it. */
    private static JSONObject publish(Dialog dialog, String originatorId, String role, String eventId, JSONObject event)
            throws JSONException {
        if (!dialog.state.equals("OPEN")) {
            throw new IllegalStateException("dialog " + dialog.id + " is closed");
        }
        JSONObject change = new JSONObject().put("sequence", dialog.events.size()).put("originatorId", originatorId)
                .put("serverTimestamp", System.currentTimeMillis()).put("dialogId", dialog.id)
                .put("eventId", eventId != null ? eventId : UUID.randomUUID().toString()).put("event", event)
                .put("originatorMetadata", new JSONObject().put("id", originatorId).put("role", role));
        dialog.events.add(change);
        return change;
    }

    /** The message of the dialog's last form invitation whose key has that value, null when there is none. */
    private static JSONObject invitation(Dialog dialog, String key, String value) throws JSONException {
        for (int i = dialog.events.size() - 1; i >= 0; i--) {
            JSONObject event = dialog.events.get(i).getJSONObject("event");
            if ("forms/secure-invitation".equals(event.optString("contentType")) && value.equals(event.getJSONObject("message").optString(key))) {
                return event.getJSONObject("message");
            }
        }
        return null;
    }

    /** The consumer's submission of a form, or a status of its invitation, is the form's state. */
    private void formEvent(Dialog dialog, JSONObject event) throws JSONException {
        JSONObject submitted = "forms/secure-submission".equals(event.optString("contentType"))
                ? invitation(dialog, "formId", event.getJSONObject("message").optString("formId")) : null;
        if (submitted != null) {
            forms.setState(submitted.getString("invitationId"), "SUBMITTED");
        } else if (event.optString("status").matches("VIEWED|ERROR|ABORTED") && event.has("sequenceList")) {
            for (int i = 0; i < event.getJSONArray("sequenceList").length(); i++) {
                int sequence = event.getJSONArray("sequenceList").getInt(i);
                JSONObject invited = sequence >= 0 && sequence < dialog.events.size() ? dialog.events.get(sequence).getJSONObject("event") : null;
                if (invited != null && "forms/secure-invitation".equals(invited.optString("contentType"))) {
                    forms.setState(invited.getJSONObject("message").getString("invitationId"), event.getString("status"));
                }
            }
        }
    }

    private void eventPublished(Dialog dialog, JSONObject change) throws JSONException {
        for (Session session : sessions) {
            if (session.dialogSubscriptions.containsKey(dialog.id)) {
                send(session, eventsNotification(new JSONArray().put(change)));
            }
        }
    }

    private void conversationChanged(Conversation conversation) throws JSONException {
        for (Session session : sessions) {
            if (session.conversationsSubscription != null && session.brand.equals(conversation.brand)
                    && session.consumerId.equals(conversation.consumerId)) {
                List<Conversation> changed = new ArrayList<>();
                changed.add(conversation);
                send(session, conversationsNotification(session, changed));
            }
        }
    }

    private static String conversationsNotification(Session session, List<Conversation> conversations) throws JSONException {
        JSONArray changes = new JSONArray();
        for (Conversation conversation : conversations) {
            changes.put(new JSONObject().put("type", session.states.contains(conversation.state) ? "UPSERT" : "DELETE")
                    .put("result", new JSONObject().put("convId", conversation.id).put("conversationDetails", details(conversation))));
        }
        return notification("cqm.ExConversationChangeNotification",
                new JSONObject().put("subscriptionId", session.conversationsSubscription).put("changes", changes));
    }

    private static String eventsNotification(JSONArray changes) throws JSONException {
        return notification("ms.MessagingEventNotification", new JSONObject().put("changes", changes));
    }

    private static String notification(String type, JSONObject body) throws JSONException {
        return new JSONObject().put("kind", "notification").put("type", type).put("body", body).toString();
    }

    private static JSONObject details(Conversation conversation) throws JSONException {
        JSONArray participants = new JSONArray().put(new JSONObject().put("id", conversation.consumerId).put("role", "CONSUMER"));
        if (conversation.agentId != null) {
            participants.put(new JSONObject().put("id", conversation.agentId).put("role", "ASSIGNED_AGENT"));
        }
        JSONArray dialogs = new JSONArray();
        for (Dialog dialog : conversation.dialogs) {
            dialogs.put(new JSONObject().put("dialogId", dialog.id).put("convId", conversation.id).put("dialogType", "MAIN")
                    .put("channelType", dialog.channel).put("state", dialog.state).put("creationTs", dialog.creationTs)
                    .put("endTs", dialog.endTs).putOpt("closedBy", dialog.closedBy).putOpt("closedCause", dialog.closedCause)
                    .put("participantsDetails", participants));
        }
        return new JSONObject().put("convId", conversation.id).put("brandId", conversation.brand)
                .put("state", conversation.state).put("stage", conversation.state).put("startTs", conversation.startTs)
                .put("endTs", conversation.endTs).putOpt("closeReason", conversation.closeReason)
                .put("participants", participants).put("dialogs", dialogs)
                .put("ttr", new JSONObject().put("ttrType", conversation.ttrType).put("value", conversation.ttrValue))
                .putOpt("delay", conversation.delay).putOpt("csat", conversation.csat);
    }

    private static JSONArray events(Dialog dialog, int fromSequence) {
        JSONArray events = new JSONArray();
        for (JSONObject change : dialog.events.subList(Math.max(0, Math.min(fromSequence, dialog.events.size())), dialog.events.size())) {
            events.put(change);
        }
        return events;
    }

    private static void answer(Session session, long requestId, int code, String type, Object body) {
        try {
            send(session, new JSONObject().put("kind", "resp").put("reqId", requestId).put("code", code)
                    .put("type", type).put("body", body).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Session session, String message) {
        session.socket.send(message);
    }

    private Conversation newConversation(String brandId, String consumerId) {
        Conversation conversation = new Conversation(brandId, consumerId);
        Dialog dialog = new Dialog(conversation);
        conversation.dialogs.add(dialog);
        brand(brandId).conversations.put(conversation.id, conversation);
        brand(brandId).dialogs.put(dialog.id, dialog);
        return conversation;
    }

    private Brand brand(String brandId) {
        return brands.computeIfAbsent(brandId, id -> new Brand());
    }

    private Conversation conversation(String brandId, String conversationId) {
        Conversation conversation = brand(brandId).conversations.get(conversationId);
        if (conversation == null) {
            throw new IllegalArgumentException("no conversation " + conversationId);
        }
        return conversation;
    }

    /** A dialog of the session consumer's conversations. */
    private Dialog dialog(Session session, String dialogId) {
        Dialog dialog = brand(session.brand).dialogs.get(dialogId);
        if (dialog == null || !dialog.conversation.consumerId.equals(session.consumerId)) {
            throw new IllegalArgumentException("no dialog " + dialogId);
        }
        return dialog;
    }

    // The agent's side: the console and tests act through these. Unknown ids throw
    // IllegalArgumentException, a closed conversation or no assigned agent IllegalStateException.

    /** The brand's conversations as the notifications carry them, each with its consumer's profile. */
    public synchronized JSONArray conversations(String brandId) throws JSONException {
        JSONArray conversations = new JSONArray();
        for (Conversation conversation : brand(brandId).conversations.values()) {
            conversations.put(details(conversation).putOpt("consumerProfile", brand(brandId).profiles.get(conversation.consumerId)));
        }
        return conversations;
    }

    /** The dialog's events from a sequence on, as the notifications carry them. */
    public synchronized JSONArray events(String brandId, String dialogId, int fromSequence) {
        Dialog dialog = brand(brandId).dialogs.get(dialogId);
        if (dialog == null) {
            throw new IllegalArgumentException("no dialog " + dialogId);
        }
        return events(dialog, fromSequence);
    }

    /** The files (data URL and size) the brand's consumers uploaded on the socket. */
    public synchronized List<JSONObject> uploads(String brandId) {
        return new ArrayList<>(brand(brandId).uploads);
    }

    /** The profile a consumer set, or an agent's profile; null when there is none. */
    public synchronized JSONObject profile(String brandId, String userId) {
        return brand(brandId).profiles.get(userId);
    }

    /** A new conversation of the consumer, as the consumer's request makes it; gives its id. */
    public synchronized String requestConversation(String brandId, String consumerId) throws JSONException {
        Conversation conversation = newConversation(brandId, consumerId);
        conversationChanged(conversation);
        return conversation.id;
    }

    /** The agent of that name (made on first use) joins the conversation as its assigned agent; gives the agent's id. */
    public synchronized String acceptConversation(String brandId, String conversationId, String agentName, String avatarUrl)
            throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        conversation.openDialog();
        Brand brand = brand(brandId);
        String agentId = brand.agentsByName.computeIfAbsent(agentName, name -> "agent-" + UUID.randomUUID());
        brand.profiles.put(agentId, new JSONObject().put("firstName", agentName).put("nickName", agentName)
                .putOpt("avatarUrl", avatarUrl));
        conversation.agentId = agentId;
        conversationChanged(conversation);
        return agentId;
    }

    /** Drops the sockets of the conversation's consumer and refuses new ones (open false), or lets them in again. */
    public synchronized void setSocketsOpen(String brandId, String conversationId, boolean open) {
        String consumerId = conversation(brandId, conversationId).consumerId;
        if (open) {
            refused.remove(consumerId);
            return;
        }
        refused.add(consumerId);
        for (Session session : sessions) {
            if (session.consumerId.equals(consumerId)) {
                session.socket.close(1001, "dropped");
            }
        }
    }

    /** Publishes an event of the assigned agent to the conversation's open dialog; gives its sequence. */
    public synchronized int agentEvent(String brandId, String conversationId, JSONObject event) throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        if (conversation.agentId == null) {
            throw new IllegalStateException("no agent accepted conversation " + conversationId);
        }
        Dialog dialog = conversation.openDialog();
        JSONObject change = publish(dialog, conversation.agentId, "ASSIGNED_AGENT", null, event);
        eventPublished(dialog, change);
        return change.getInt("sequence");
    }

    public int agentMessage(String brandId, String conversationId, String text) throws JSONException {
        return agentEvent(brandId, conversationId, new JSONObject().put("type", "ContentEvent")
                .put("contentType", "text/plain").put("message", text));
    }

    /** COMPOSING, PAUSE, ACTIVE, INACTIVE or GONE. */
    public int agentChatState(String brandId, String conversationId, String chatState) throws JSONException {
        return agentEvent(brandId, conversationId, new JSONObject().put("type", "ChatStateEvent").put("chatState", chatState));
    }

    /** ACCEPT, READ... for the consumer's events of those sequences. */
    public int agentAcceptStatus(String brandId, String conversationId, String status, int... sequences) throws JSONException {
        return agentEvent(brandId, conversationId, new JSONObject().put("type", "AcceptStatusEvent").put("status", status)
                .put("sequenceList", new JSONArray(sequences)));
    }

    public int formInvitation(String brandId, String conversationId, String invitationId, String formId, String title)
            throws JSONException {
        return agentEvent(brandId, conversationId, new JSONObject().put("type", "ContentEvent")
                .put("contentType", "forms/secure-invitation").put("message", new JSONObject()
                        .put("invitationId", invitationId).put("formId", formId).put("title", title)));
    }

    /** An agent's file: its bytes are stored on the file service and its message published; gives its path. */
    public String agentFile(String brandId, String conversationId, String fileType, String caption, byte[] bytes, String preview)
            throws JSONException {
        String path = files.store(brandId, fileType.toLowerCase(), bytes);
        agentEvent(brandId, conversationId, new JSONObject().put("type", "ContentEvent").put("contentType", "hosted/file")
                .put("message", new JSONObject().put("relativePath", path).put("fileType", fileType)
                        .put("caption", caption).put("preview", preview)));
        return path;
    }

    /** Structured content, with quick replies (null for none). */
    public int richContent(String brandId, String conversationId, JSONObject content, JSONObject quickReplies) throws JSONException {
        return agentEvent(brandId, conversationId, new JSONObject().put("type", "RichContentEvent").put("content", content)
                .putOpt("quickReplies", quickReplies));
    }

    public synchronized void setTtr(String brandId, String conversationId, String ttrType, long seconds) throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        conversation.ttrType = ttrType;
        conversation.ttrValue = seconds;
        conversationChanged(conversation);
    }

    /** Delays the answer till tillWhen (ms); tillWhen <= 0 takes the delay away. */
    public synchronized void setDelay(String brandId, String conversationId, String type, long tillWhen) throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        conversation.delay = tillWhen > 0 ? new JSONObject().put("type", type).put("tillWhen", tillWhen) : null;
        conversationChanged(conversation);
    }

    /** The agent opens (a new) or closes (the open) co-browse dialog of the conversation. */
    public synchronized void cobrowse(String brandId, String conversationId, boolean open) throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        Dialog cobrowse = conversation.dialogs.stream().filter(dialog -> dialog.channel.equals("COBROWSE") && dialog.state.equals("OPEN"))
                .findFirst().orElse(null);
        if (open == (cobrowse != null) || conversation.agentId == null) {
            throw new IllegalStateException(open ? "a co-browse dialog is open, or no agent" : "no co-browse dialog is open");
        }
        if (open) {
            cobrowse = new Dialog(conversation);
            cobrowse.channel = "COBROWSE";
            conversation.openDialog(); // the conversation must be open
            conversation.dialogs.add(cobrowse);
            brand(brandId).dialogs.put(cobrowse.id, cobrowse);
        } else {
            closeDialog(cobrowse, "AGENT", null);
        }
        conversationChanged(conversation);
    }

    /** The agent closes the conversation (closeReason AGENT). */
    public synchronized void closeConversation(String brandId, String conversationId) throws JSONException {
        Conversation conversation = conversation(brandId, conversationId);
        close(conversation, "AGENT", null);
        conversationChanged(conversation);
    }
}
