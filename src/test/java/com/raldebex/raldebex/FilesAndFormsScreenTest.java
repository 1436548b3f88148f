/*
 * Exercises attachments, file bubbles, the full-screen image viewer and secure forms on the
 * conversation screen against fake file and form services. Tests act as the user through views,
 * Robolectric shadows and activity results, and act as the agent through messaging. They check
 * results in the local database via stored, in the services, and in the fragment shown in the
 * conversation's overlay container, read by over. bubble polls the list for the first view holder
 * of a class, and acceptedConversation has the agent accept the conversation the screen created.
 * openForm runs the path from invitation to the loaded form page, which pageSends then drives
 * through the page's JavaScript bridge.
 */
package com.raldebex.raldebex;

import static app.messaging.MessagingTestBase.stored;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.fragment.ImageFragment;
import com.evdedex.infra.messaging_ui.fragment.SecuredFormFragment;
import com.evdedex.infra.messaging_ui.viewholder.FileMessageViewHolder;
import com.evdedex.infra.messaging_ui.viewholder.FileViewHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.sdk.messaging.model.ChatMessage;
import backend.FilesApi;
import backend.FormsApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Files and secure forms on the conversation screen: attach, file bubbles, the full-screen image, the form's page. */
public class FilesAndFormsScreenTest extends AppTestBase {
    private static final String PNG_BASE64 = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM4IScHRAwQCgAfJgQRSo6NIAAAAABJRU5ErkJggg==";
    /**
     * The bytes are decoded once and used as the picked photo, the agent's file, and the expected
     * content in the service and on disk.
     */
    private static final byte[] PNG = Base64.decode(PNG_BASE64, Base64.DEFAULT);
    private FilesApi files;
    private FormsApi forms;

    @Before
    public void fileServiceAndForms() {
        // Fresh clients come from the base's server before each test.
        files = server.api(FilesApi.class);
        forms = server.api(FormsApi.class);
    }

    /** The first bubble of that kind in the list, once it is shown. */
    private <T> T bubble(RecyclerView list, Class<T> type) throws Exception {
        // Returning null keeps await polling, so this waits until a holder of that class is laid
        // out.
        return await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (type.isInstance(holder)) {
                    return type.cast(holder);
                }
            }
            return null;
        });
    }

    /** What the conversation shows over itself (a full-screen image, a form's page), null for nothing. */
    private static Fragment over(ConversationActivity screen) {
        // The conversation is the fragment in the activity's content view, and overlays live in
        // its child fragment manager under lp_overlay.
        Fragment conversation = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return conversation.getChildFragmentManager().findFragmentById(R.id.lp_overlay);
    }

    /** The consumer's conversation the agent accepts, once the screen started it. */
    private String acceptedConversation() throws Exception {
        // The backend conversation is looked up by consumer id, so the screen must already have
        // sent a message.
        String conversation = serverConversation(consumerId()).getString("convId");
        messaging.acceptConversation(BRAND, conversation, "Bob", null);
        return conversation;
    }

    @Test
    public void aPickedImageIsSentAndAnAgentFileIsDownloadedThenOpenedFullScreenAndShared() throws Exception {
        ConversationActivity screen = openConversation();
        screen.findViewById(R.id.lp_attach).performClick();
        // Attach starts a pick for a result, and the same intent is also the next started activity
        // on the app's shadow.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(pick, shadowOf(app).getNextStartedActivity());
        // The phone answers the pick with a file it has.
        File photo = new File(app.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), PNG);
        // Delivering RESULT_OK with a file Uri stands in for the user choosing that file.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Polls for a consumer image message marked RECEIVED whose file row finished loading; its
        // swiftPath is the key the file service stores the upload under, and the stored bytes must
        // match.
        String sent = await(() -> stored("select f.swiftPath from files f join messages m on m._id=f.relatedMessageRowID where m.type=?"
                + " and m.status=? and f.loadStatus=?", ChatMessage.MessageType.CONSUMER_IMAGE.ordinal(), ChatMessage.MessageState.RECEIVED.ordinal(),
                FilesTable.FileLoadStatus.COMPLETED.ordinal()));
        assertArrayEquals(PNG, files.file(sent));
        RecyclerView list = screen.findViewById(R.id.lp_messages);
        View consumerFile = bubble(list, FileMessageViewHolder.class).itemView;
        // Waits until the icon on the consumer's file bubble is INVISIBLE.
        await(() -> consumerFile.findViewById(IdResources.icon).getVisibility() == View.INVISIBLE);

        // The agent's file is downloaded as it shows; a tap opens it full screen, whose menu shares it.
        String conversation = acceptedConversation();
        messaging.agentFile(BRAND, conversation, "PNG", "receipt", PNG, "data:image/png;base64," + PNG_BASE64);
        // The agent's file is the other completed .png row, told apart by excluding the sent path,
        // and its localUrl must hold the same bytes.
        String local = await(() -> stored("select localUrl from files where swiftPath like '%.png' and swiftPath<>? and loadStatus=?", sent,
                FilesTable.FileLoadStatus.COMPLETED.ordinal()));
        assertArrayEquals(PNG, Files.readAllBytes(new File(local).toPath()));
        FileViewHolder agentFile = bubble(list, FileViewHolder.class);
        await(() -> agentFile.itemView.findViewById(IdResources.icon).getVisibility() == View.INVISIBLE);
        assertTrue(ConversationScreenTest.screen(screen).contains("receipt|"));
        agentFile.imageView.performClick();
        ImageFragment image = (ImageFragment) await(() -> over(screen) instanceof ImageFragment ? over(screen) : null);
        // The share item is clicked directly on the fragment, and the started intent's
        // EXTRA_INTENT must be ACTION_SEND of image/png carrying a content Uri.
        image.onMenuItemClick(new RoboMenuItem(IdResources.MENU_SHARE));
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png content", share.getAction() + " " + share.getType() + " "
                + ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // Back first closes the overlay, not the activity.
        screen.onBackPressed();
        await(() -> over(screen) == null);
    }

    /** The agent invites the consumer to a form, shown as a line that opens the form's page. */
    private WebView openForm(ConversationActivity screen, String invitationId, String title) throws Exception {
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hi");
        screen.findViewById(R.id.lp_send).performClick();
        // The form id is 'form-' plus the invitation id, so 'inv-s' gives 'form-inv-s'.
        messaging.formInvitation(BRAND, acceptedConversation(), invitationId, "form-" + invitationId, title);
        String line = title + ": a secure form, tap to fill it in";
        await(() -> ConversationScreenTest.screen(screen).contains(line + "|"));
        RecyclerView list = screen.findViewById(R.id.lp_messages);
        // Every visible row whose lp_text equals the invitation line is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.lp_text)).getText().toString().equals(line)) {
                list.getChildAt(i).performClick();
            }
        }
        SecuredFormFragment form = (SecuredFormFragment) await(() -> over(screen) instanceof SecuredFormFragment ? over(screen) : null);
        // The web view exists only once the fragment has created its view, hence the null check
        // inside the poll.
        WebView page = await(() -> form.getView() != null ? form.getView().findViewById(IdResources.securedFormWebView) : null);
        // The loaded URL's last path segment must equal the submission id the form service holds
        // for this invitation.
        assertEquals(forms.form(invitationId).getString("submissionId"), Uri.parse(shadowOf(page).getLastLoadedUrl()).getLastPathSegment());
        return page;
    }

    /** The page's script calls the app, as its buttons do. */
    private static void pageSends(WebView page, JSONObject message) throws Exception {
        ((SecuredFormFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("android")).onPCIMessage(message.toString());
    }

    @Test
    public void aFormInvitationOpensItsPageWhoseSubmitIsSentAndShownAsSubmitted() throws Exception {
        ConversationActivity screen = openConversation();
        WebView page = openForm(screen, "inv-s", "Card details");
        String html = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(page).getLastLoadedUrl()).build()).execute().body().string();
        // The submit message is cut from the served page: the start skips the 5 characters of
        // 'send(' to begin at '{', and the end adds 1 to keep the '}' before '});', so the test
        // sends exactly what the page's submit would.
        String submit = html.substring(html.indexOf("send({\"state\":\"submit\"") + 5, html.indexOf("});", html.indexOf("\"state\":\"submit\"")) + 1);
        pageSends(page, new JSONObject(submit));
        await(() -> over(screen) == null && ConversationScreenTest.screen(screen).contains("Card details was submitted|"));
        await(() -> forms.form("inv-s").getString("state").equals("SUBMITTED"));
    }

    @Test
    public void backOnTheFormsPageAsksToLeaveItThenBackLeavesTheConversation() throws Exception {
        ConversationActivity screen = openConversation();
        openForm(screen, "inv-b", "Address");
        // The page holds the screen's orientation, also after the app went to the background and came back.
        top.pause().stop().start().resume();
        // Back on the form's page shows the exit dialog instead of finishing.
        screen.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing() && !screen.isFinishing());
        ((androidx.appcompat.app.AlertDialog) exit).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // After the neutral button the overlay is removed and the requested orientation returns to
        // unspecified.
        await(() -> over(screen) == null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        // With no overlay left, back finishes the activity.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFormPagesErrorAndAbortMarkTheFormAndTheExitDialogCloses() throws Exception {
        ConversationActivity screen = openConversation();
        WebView page = openForm(screen, "inv-e", "Address");
        // An error message from the page marks the form ERROR and shows the exit dialog.
        pageSends(page, new JSONObject().put("state", "error").put("errorReason", "gateway down"));
        await(() -> forms.form("inv-e").getString("state").equals("ERROR"));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((androidx.appcompat.app.AlertDialog) exit).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes only the dialog, and the form stays over the conversation.
        assertTrue(over(screen) instanceof SecuredFormFragment);

        // An aborted message marks the form ABORTED, and the neutral button of the dialog it
        // raises then closes the form.
        pageSends(page, new JSONObject().put("state", "aborted"));
        await(() -> forms.form("inv-e").getString("state").equals("ABORTED"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        await(() -> over(screen) == null);
    }
}
