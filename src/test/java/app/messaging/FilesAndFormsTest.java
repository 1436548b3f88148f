/*
 * Drives file sharing and secure forms end to end. Each test connects a new consumer and opens an
 * agent conversation through the messaging API. It then calls the controller and polls the SDK's
 * tables and the server's file and form services until the expected rows and stored bytes appear.
 * Uploads are checked by reading the file service path from the files table joined to its message,
 * then comparing the bytes the server holds with those written to the cache directory. The form
 * test follows an invitation from its arrival, through the page the controller broadcasts and its
 * submission, to a second page request that is refused.
 */
package app.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.messaging.background.BackgroundActionsService;
import com.evdedex.messaging.background.filesharing.FileType;
import com.evdedex.messaging.background.upload.BaseUploadTask;
import com.evdedex.messaging.background.upload.VoiceUploadParams;
import com.evdedex.messaging.background.upload.VoiceUploadTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import app.conversation.Dialog;
import app.conversation.InvitationState;
import app.conversation.data.types.ConversationState;
import app.conversation.data.types.DialogState;
import app.sdk.messaging.exception.UploadTaskException;
import app.sdk.messaging.model.ChatMessage;
import backend.FilesApi;
import backend.FormsApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Files and secure forms, from the controller's calls through the server's file service and forms and back. */
public class FilesAndFormsTest extends MessagingTestBase {
    /**
     * Messages the server has acknowledged are stored in the RECEIVED state, so every query for a
     * sent row matches on that ordinal.
     */
    private static final int SENT = ChatMessage.MessageState.RECEIVED.ordinal();
    /**
     * The image is kept in both forms: the Base64 text is reused as the agent's inline preview
     * data URI, and the decoded bytes are what uploads and previews must reproduce byte for byte.
     */
    private static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM4IScHRAwQCgAfJgQRSo6NIAAAAABJRU5ErkJggg==";
    private static final byte[] PNG = Base64.decode(PNG_BASE64, Base64.DEFAULT);
    /**
     * The document body only has to differ from the image and be comparable after the round trip;
     * it is written as the PDF upload and served as the agent's file.
     */
    private static final byte[] PDF = "%PDF-1.4 terms".getBytes(StandardCharsets.UTF_8);
    /** The path on the file service of the sent message of that text. */
    private static final String SENT_FILE = "select f.swiftPath from files f join messages m on m._id=f.relatedMessageRowID"
            + " where m.text=? and m.status=? and f.loadStatus=?";
    private FilesApi files;
    private FormsApi forms;

    @Before
    public void fileServiceAndForms() {
        files = server.api(FilesApi.class);
        forms = server.api(FormsApi.class);
    }

    /**
     * Writes the bytes to a file of that name in the app's cache directory, replacing any earlier
     * file of the same name, and returns the path that the controller's upload calls take.
     */
    private String file(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * Polls until a message with that text is in the sent state and its file row has finished
     * loading, then gives the file service path. stored returns null while the join has no row, so
     * await keeps waiting; if several rows match, the paths come back comma-joined.
     */
    private String sentFile(String text) throws Exception {
        return await(() -> stored(SENT_FILE, text, SENT, FilesTable.FileLoadStatus.COMPLETED.ordinal()));
    }

    /**
     * Reads the dialog's whole event list from sequence 0 and returns the payload of the newest
     * entry, so it must be called only after the expected event has been published.
     */
    private JSONObject lastEvent(Dialog dialog) throws Exception {
        JSONArray events = messaging.events(brand, dialog.getDialogId(), 0);
        return events.getJSONObject(events.length() - 1).getJSONObject("event");
    }

    @Test
    public void anImageAndAVoiceMessageAreUploadedThenSentAndOlderFilesLeaveTheDevice() throws Exception {
        connected("f1");
        Dialog dialog = agentConversation();
        // Takes the file type, the brand id twice, the local path, the caption and false; the
        // caption becomes the message text that sentFile later looks for.
        controller.startUploadPhoto(FileType.PNG, brand, brand, file("photo.png", PNG), "look", false);
        String image = sentFile("look");
        // Comparing bytes shows the file service holds exactly the image that was written.
        assertArrayEquals(PNG, files.file(image));
        JSONObject sent = lastEvent(dialog);
        // The published event is a hosted file whose message carries the service path, the
        // extension and the caption.
        assertEquals("hosted/file", sent.getString("contentType"));
        // Joining the three fields gives one comparison, for example the path followed by
        // ",png,look".
        assertEquals(image + ",png,look", sent.getJSONObject("message").getString("relativePath") + ","
                + sent.getJSONObject("message").getString("fileType") + "," + sent.getJSONObject("message").getString("caption"));
        // The preview travels inline as a PNG data URI.
        assertTrue(sent.getJSONObject("message").getString("preview").startsWith("data:image/png;base64,"));

        // A voice message goes through VoiceUploadTask, with the voice preview image.
        byte[] voice = "voice".getBytes(StandardCharsets.UTF_8);
        // An empty caption, so the voice row is found by its message type and sent state instead
        // of by its text.
        controller.startUploadPhoto(FileType.VOICE, brand, brand, file("memo.m4a", voice), "", false);
        String recording = await(() -> stored("select f.swiftPath from files f join messages m on m._id=f.relatedMessageRowID"
                + " where m.type=? and m.status=?", ChatMessage.MessageType.CONSUMER_VOICE.ordinal(), SENT));
        assertArrayEquals(voice, files.file(recording));
        // The voice file goes out with its own extension as the file type.
        assertEquals("m4a", lastEvent(dialog).getJSONObject("message").getString("fileType"));
        assertTrue(lastEvent(dialog).getJSONObject("message").getString("preview").startsWith("data:image/png;base64,"));
        // The local copy of the voice upload is looked up by its service path; its path is later
        // expected to survive the image clean-up.
        String voiceCopy = rows("select localUrl from files where swiftPath=?", recording);
        assertTrue(voiceCopy.contains("VOICE"));
        // A voice file that cannot be read gives no task.
        assertThrows(UploadTaskException.class, () -> new VoiceUploadTask(new VoiceUploadParams(99, brand, brand,
                voiceCopy + ".gone", "audio/mp4", null, "", null, null, null), BaseUploadTask.DEFAULT_TTL_SECONDS));

        // The clean-up keeps no image on the device here; the voice message's copy stays.
        String imageCopy = rows("select localUrl from files where swiftPath=?", image);
        // The image's local copy exists before clean-up, so its later absence is caused by
        // removeOlderFiles.
        assertTrue(new File(imageCopy).exists());
        // Only the consumer image message type is passed, which is why the voice copy must stay.
        controller.getFileTransferManager().removeOlderFiles(brand, ChatMessage.MessageType.CONSUMER_IMAGE.ordinal(), 0);
        // Clean-up runs asynchronously: the test waits until the row keeps its service path but
        // its localUrl is null, and only then checks the disk.
        await(() -> rows("select count(*) from files where swiftPath=? and localUrl is null", image).equals("1"));
        assertFalse(new File(imageCopy).exists());
        assertTrue(new File(voiceCopy).exists());
    }

    @Test
    public void aDocumentGoesThroughTheBackgroundServiceWhenTheSettingSaysSo() throws Exception {
        connected("f2");
        agentConversation();
        // Sets the controller's private serviceEnabled field to true by reflection, so the upload
        // is handed to BackgroundActionsService.
        Field serviceEnabled = MessagingController.class.getDeclaredField("serviceEnabled");
        serviceEnabled.setAccessible(true);
        serviceEnabled.set(controller, true);
        controller.startUploadPhoto(FileType.PDF, brand, brand, file("terms.pdf", PDF), "terms", false);
        // Robolectric records a started service without running it, so the recorded intent is
        // taken here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Creates the service with that intent and delivers it through startCommand with flags 0
        // and start id 1; this is what performs the upload.
        Robolectric.buildService(BackgroundActionsService.class, started).create().startCommand(0, 1);
        assertArrayEquals(PDF, files.file(sentFile("terms")));
        // The type column stores the enum ordinal, compared as text because rows returns strings.
        assertEquals(String.valueOf(ChatMessage.MessageType.CONSUMER_DOCUMENT.ordinal()), rows("select type from messages where text='terms'"));
    }

    @Test
    public void anAgentFileIsStoredWithItsPreviewThenDownloaded() throws Exception {
        connected("f3");
        Dialog dialog = agentConversation();
        // The server posts an agent file of type PDF with the text invoice and an inline PNG
        // preview, and returns the file's service path.
        String path = messaging.agentFile(brand, dialog.getConversationId(), "PDF", "invoice", PDF, "data:image/png;base64," + PNG_BASE64);
        // The agent's file is expected under the AGENT_IMAGE message type. Message id, file id and
        // preview path are joined with commas in SQL and split back into indexes 0, 1 and 2.
        String[] row = await(() -> stored("select m._id || ',' || f._id || ',' || f.preview from files f join messages m"
                + " on m._id=f.relatedMessageRowID where m.type=? and m.text='invoice' and f.swiftPath=?",
                ChatMessage.MessageType.AGENT_IMAGE.ordinal(), path)).split(",");
        // The preview column holds a local file path whose bytes equal the decoded preview image.
        assertArrayEquals(PNG, Files.readAllBytes(new File(row[2]).toPath()));

        // The download needs the service path, the message and file row ids found above, and the
        // conversation id.
        controller.startFileDownload(FileType.PDF, brand, brand, path, Long.parseLong(row[0]), Long.parseLong(row[1]), dialog.getConversationId());
        // Waits for that file row to reach COMPLETED and gives its localUrl.
        String local = await(() -> stored("select localUrl from files where _id=? and loadStatus=?", row[1],
                FilesTable.FileLoadStatus.COMPLETED.ordinal()));
        assertArrayEquals(PDF, Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void aFailedUploadFailsItsRowAndClosesTheTempConversationThenItsResendIsSent() throws Exception {
        connected("f4");
        // The file service cannot be reached: nothing listens on that port of this machine.
        controller.brandManager.updateCsdsDomains(brand, new HashMap<>(Collections.singletonMap("swift", "127.0.0.1:1")));
        // No conversation was opened first, so the upload's message starts in a pending temporary
        // conversation, which the failure has to close.
        controller.startUploadPhoto(FileType.PNG, brand, brand, file("again.png", PNG), "again", false);
        // All three conditions are awaited together: the message row in ERROR, and both the stored
        // conversation and the active dialog in CLOSE.
        await(() -> rows("select status from messages where text='again'").equals(String.valueOf(ChatMessage.MessageState.ERROR.ordinal()))
                && controller.conversationStore.getConversation(brand).getState() == ConversationState.CLOSE
                && controller.dialogStore.getActiveDialog().getState() == DialogState.CLOSE);
        // The server holds no conversation, so the temporary one was only ever local.
        assertEquals(0, messaging.conversations(brand).length());

        // Points the file service back at the server's host before resending.
        controller.brandManager.updateCsdsDomains(brand, new HashMap<>(Collections.singletonMap("swift", server.getHost())));
        String eventId = rows("select eventId from messages where text='again'");
        // Resending by event id from TEMP_DIALOG is expected to return -1 while the upload
        // proceeds.
        assertEquals(-1, controller.resendMessage(eventId, "TEMP_DIALOG", -1, ChatMessage.MessageType.CONSUMER_IMAGE));
        // The resend uploads the same image bytes, and its message reaches the sent state.
        assertArrayEquals(PNG, files.file(sentFile("again")));
        String dialogId = messaging.conversations(brand).getJSONObject(0).getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        // The same row, with the same event id, now belongs to the first dialog of the only
        // conversation the server created.
        assertEquals(dialogId + "," + eventId, rows("select dialogId || ',' || eventId from messages where text='again'"));
    }

    @Test
    public void aFormInvitationGetsItsPageThenIsSubmittedOnce() throws Exception {
        connected("d7");
        Dialog dialog = agentConversation();
        // The server sends a form invitation with invitation id, form id and title.
        messaging.formInvitation(brand, dialog.getConversationId(), "inv-1", "form-1", "Card details");
        // Retries until findForm gives the invitation's state object; the test keeps it to set its
        // token and read its status later.
        InvitationState form = await(() -> controller.dataStore.formStore.findForm("inv-1"));
        // Also waits for the agent form message row, whose status the submission later changes.
        await(() -> stored("select text from messages where type=?", ChatMessage.MessageType.AGENT_FORM.ordinal()));

        CompletableFuture<Bundle> opened = new CompletableFuture<>();
        // The listener completes the future with the broadcast's extras. It is registered before
        // generateUploadToken so the broadcast cannot pass unseen.
        new LocalBroadcastRegistration.Builder().addAction("BROADCAST_UPDATE_FORM_URL").build((c, intent) -> opened.complete(intent.getExtras()));
        controller.generateUploadToken(brand, brand, "inv-1");
        // Gives null until the future is done, so await keeps polling while the main looper is
        // idled.
        Bundle page = await(() -> opened.isDone() ? opened.get() : null);
        assertEquals("inv-1,Card details", page.getString("invitation_id") + "," + page.getString("form_title"));
        // Fetches the broadcast page over real HTTP.
        String html = new OkHttpClient().newCall(new Request.Builder().url(page.getString("url")).build()).execute().body().string();
        String token = forms.form("inv-1").getString("token");
        // The page must hold the bridge call and a submit state carrying the same token the forms
        // service issued for this invitation.
        assertTrue(html.contains("android.onPCIMessage") && html.contains("\"state\":\"submit\",\"token\":\"" + token + "\""));

        // The page's submit: the screen keeps the token and submits the form.
        form.setToken(token);
        // With the token set on the invitation state, resending the form submits it to the forms
        // service.
        controller.resendForm("inv-1");
        await(() -> forms.form("inv-1").getString("state").equals("SUBMITTED"));
        // The consumer form message stores JSON as its text; its submission id must match the
        // service's and its title the invitation's.
        JSONObject submitted = new JSONObject(await(() -> stored("select text from messages where type=? and status=?",
                ChatMessage.MessageType.CONSUMER_FORM.ordinal(), SENT)));
        assertEquals(forms.form("inv-1").getString("submissionId"), submitted.getString("submissionId"));
        assertEquals("Card details", submitted.getString("formTitle"));
        // The agent's form message moves to SUBMITTED once the submission is done.
        await(() -> rows("select status from messages where type=?", ChatMessage.MessageType.AGENT_FORM.ordinal())
                .equals(String.valueOf(ChatMessage.MessageState.SUBMITTED.ordinal())));

        // A submitted form gets no new page: the form fails, and the agent hears it.
        controller.generateUploadToken(brand, brand, "inv-1");
        // A second page request for the submitted invitation puts both the local invitation state
        // and the service's form into ERROR.
        await(() -> form.getStatus() == InvitationState.Status.ERROR && forms.form("inv-1").getString("state").equals("ERROR"));
    }
}
