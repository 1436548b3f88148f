/*
 * Stand-in for the agent's console: plain HTTP JSON on the same server, so that a run can act as
 * the agent of a conversation. Each call maps onto MessagingApi, so subscribed consumers get the
 * same notifications as from the socket's requests.
 *   GET  /console/{brand}/conversations                          the brand's conversations with their dialogs
 *   GET  /console/{brand}/dialogs/{dialogId}/events[?fromSeq=n]  the dialog's events
 *   POST /console/{brand}/conversations/{convId}/{action} with a JSON body:
 *        accept {name, avatarUrl?} -> {agentId}; message {text, quickReplies?}, chatState {chatState},
 *        acceptStatus {status?=READ, sequenceList}, form {invitationId?, formId, title},
 *        richContent {content, quickReplies?} -> {sequence}; file {fileType, caption?, data (base64), preview?} -> {relativePath};
 *        ttr {ttrType, value}, delay {type?, tillWhen or inSeconds}, cobrowse {open?=true}, close,
 *        socket {open?=false} (drops the consumer's sockets and refuses new ones, or lets them in) -> {}
 * An unknown conversation or dialog is a 404, a call that its state refuses a 400.
 */
package backend;

import java.util.Base64;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsoleApi implements BackendServer.Api {
    private final MessagingApi messaging;

    ConsoleApi(MessagingApi messaging) {
        this.messaging = messaging;
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length < 4 || !parts[1].equals("console")) {
            return null;
        }
        String brand = parts[2];
        try {
            if (request.getMethod().equals("GET") && parts.length == 4 && parts[3].equals("conversations")) {
                return BackendServer.json(200, messaging.conversations(brand).toString());
            }
            if (request.getMethod().equals("GET") && parts.length == 6 && parts[3].equals("dialogs") && parts[5].equals("events")) {
                String fromSequence = request.getRequestUrl().queryParameter("fromSeq");
                return BackendServer.json(200, messaging.events(brand, parts[4],
                        fromSequence != null ? Integer.parseInt(fromSequence) : 0).toString());
            }
            if (request.getMethod().equals("POST") && parts.length == 6 && parts[3].equals("conversations")) {
                String text = request.getBody().readUtf8();
                JSONObject answer = act(brand, parts[4], parts[5], text.isEmpty() ? new JSONObject() : new JSONObject(text));
                return answer == null ? null : BackendServer.json(200, answer.toString());
            }
            return null;
        } catch (IllegalArgumentException e) {
            return BackendServer.json(404, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        } catch (IllegalStateException | JSONException e) {
            return BackendServer.json(400, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
        }
    }

    private JSONObject act(String brand, String conversationId, String action, JSONObject body) throws JSONException {
        switch (action) {
            case "accept":
                return new JSONObject().put("agentId",
                        messaging.acceptConversation(brand, conversationId, body.getString("name"), body.optString("avatarUrl", null)));
            case "message":
                return sequence(messaging.agentEvent(brand, conversationId, new JSONObject().put("type", "ContentEvent")
                        .put("contentType", "text/plain").put("message", body.getString("text"))
                        .putOpt("quickReplies", body.optJSONObject("quickReplies"))));
            case "chatState":
                return sequence(messaging.agentChatState(brand, conversationId, body.getString("chatState")));
            case "acceptStatus": {
                JSONArray list = body.getJSONArray("sequenceList");
                int[] sequences = new int[list.length()];
                for (int i = 0; i < sequences.length; i++) {
                    sequences[i] = list.getInt(i);
                }
                return sequence(messaging.agentAcceptStatus(brand, conversationId, body.optString("status", "READ"), sequences));
            }
            case "form":
                return sequence(messaging.formInvitation(brand, conversationId,
                        body.optString("invitationId", UUID.randomUUID().toString()), body.getString("formId"), body.getString("title")));
            case "file":
                return new JSONObject().put("relativePath", messaging.agentFile(brand, conversationId, body.getString("fileType"),
                        body.optString("caption"), Base64.getDecoder().decode(body.getString("data")), body.optString("preview")));
            case "richContent":
                return sequence(messaging.richContent(brand, conversationId, body.getJSONObject("content"),
                        body.optJSONObject("quickReplies")));
            case "ttr":
                messaging.setTtr(brand, conversationId, body.getString("ttrType"), body.getLong("value"));
                return new JSONObject();
            case "delay":
                messaging.setDelay(brand, conversationId, body.optString("type", "DELAY"), body.has("inSeconds")
                        ? System.currentTimeMillis() + body.getLong("inSeconds") * 1000 : body.getLong("tillWhen"));
                return new JSONObject();
            case "cobrowse":
                messaging.cobrowse(brand, conversationId, body.optBoolean("open", true));
                return new JSONObject();
            case "socket":
                messaging.setSocketsOpen(brand, conversationId, body.optBoolean("open", false));
                return new JSONObject();
            case "close":
                messaging.closeConversation(brand, conversationId);
                return new JSONObject();
            default:
                return null;
        }
    }

    private static JSONObject sequence(int sequence) throws JSONException {
        return new JSONObject().put("sequence", sequence);
    }
}
