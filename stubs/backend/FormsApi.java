/*
 * Stand-in for the secure forms service: the page of a form an agent invited the consumer to fill,
 * and each invitation's state. The messaging socket issues a submission for an invitation
 * (ms.GenerateUploadToken, see MessagingApi) with the URL of its page:
 *   GET /forms/{brand}/{submissionId}   a plain HTML form whose buttons call the app's
 *       android.onPCIMessage(json): {"state":"viewed"} when it loads; Submit sends
 *       {"state":"submit","token","gatewayDomain"}, or {"state":"error","errorReason"} while the
 *       card number is empty; Cancel sends {"state":"aborted"}.
 * The state of an invitation is ISSUED once it has a submission, then what the consumer's events
 * tell: VIEWED, ERROR, ABORTED (statuses of the invitation) or SUBMITTED (the form submission). A
 * submitted form gets no new submission.
 */
package backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormsApi implements BackendServer.Api {
    private final String host;
    private final Map<String, JSONObject> byInvitation = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> bySubmission = new ConcurrentHashMap<>();

    FormsApi(String host) {
        this.host = host;
    }

    /** A new submission of the invitation: {submissionId, formUrl}. */
    synchronized JSONObject issue(String brandId, String invitationId, String formId, String title) throws JSONException {
        JSONObject known = byInvitation.get(invitationId);
        if (known != null && known.getString("state").equals("SUBMITTED")) {
            throw new IllegalStateException("form " + invitationId + " was submitted");
        }
        String submissionId = UUID.randomUUID().toString();
        JSONObject form = new JSONObject().put("invitationId", invitationId).put("formId", formId).put("title", title)
                .put("brandId", brandId).put("submissionId", submissionId).put("token", UUID.randomUUID().toString())
                .put("state", "ISSUED");
        byInvitation.put(invitationId, form);
        bySubmission.put(submissionId, form);
        return new JSONObject().put("submissionId", submissionId)
                .put("formUrl", "https://" + host + "/forms/" + brandId + "/" + submissionId);
    }

    synchronized void setState(String invitationId, String state) throws JSONException {
        JSONObject form = byInvitation.get(invitationId);
        if (form != null) {
            form.put("state", state);
        }
    }

    /** The invitation's form {invitationId, formId, title, brandId, submissionId, token, state}, null before it is issued. */
    public synchronized JSONObject form(String invitationId) throws JSONException {
        JSONObject form = byInvitation.get(invitationId);
        return form != null ? new JSONObject(form.toString()) : null;
    }

    @Override
    public MockResponse handle(RecordedRequest request, String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("forms") || !request.getMethod().equals("GET")) {
            return null;
        }
        JSONObject form = bySubmission.get(parts[3]);
        if (form == null || !form.getString("brandId").equals(parts[2])) {
            return BackendServer.json(404, "{\"error\":\"no such form\"}");
        }
        String submit = new JSONObject().put("state", "submit").put("token", form.getString("token"))
                .put("gatewayDomain", host).toString();
        String title = escape(form.getString("title"));
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body onload=\"send({state: 'viewed'})\">\n<h1>" + title + "</h1>\n"
                + "<label>Card number <input id=\"card\" autocomplete=\"off\"></label>\n"
                + "<button id=\"submit\" onclick=\"submitForm()\">Submit</button>\n"
                + "<button id=\"cancel\" onclick=\"send({state: 'aborted'})\">Cancel</button>\n"
                + "<script>\n"
                + "function send(message) { window.android.onPCIMessage(JSON.stringify(message)); }\n"
                + "function submitForm() {\n"
                + "  if (document.getElementById('card').value.trim() === '') {\n"
                + "    send({state: 'error', errorReason: 'The card number is missing'});\n"
                + "  } else {\n"
                + "    send(" + submit + ");\n"
                + "  }\n"
                + "}\n"
                + "</script>\n</body></html>\n";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
