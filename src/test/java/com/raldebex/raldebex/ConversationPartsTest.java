/*
 * Tests the conversation screen as the app opens it, against the backend server. Each test opens
 * it through openConversation, usually has the consumer send a first message and an agent named
 * Bob accept it via converse, then drives server-side events through messaging. It checks the
 * views found by visible text and the conversation state on the server. text and find search only
 * visible views, and clickable climbs from a text to the view that actually takes the tap.
 */
package com.raldebex.raldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkColorSpan;
import com.evdedex.infra.messaging_ui.viewholder.UrlMessageViewHolder;

import org.json.JSONObject;
import org.junit.Test;

import app.messaging.MessagingManager;

/**
 * The conversation screen's parts as the app opens it: link previews, notices and the menu,
 * closing, the survey, selection, text rendering and its links' taps, the welcome message,
 * co-browsing, resending, and the agent's avatar.
 */
public class ConversationPartsTest extends AppTestBase {
    /**
     * Set by converse, so tests that build page URLs from it must call converse first.
     */
    private String host;

    /** The first visible text view of the screen with exactly that text, or null. */
    private static TextView text(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // Invisible or gone views are skipped together with their whole subtree, so hidden text
        // never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        TextView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The view with that text, or its nearest ancestor that takes clicks (long clicks). */
    private static View clickable(Activity activity, String text, boolean longClick) {
        View view = text(activity, text);
        // Returns the text view itself if it already takes the click. Otherwise it climbs up to
        // the first ancestor that does.
        while (!(longClick ? view.isLongClickable() : view.isClickable())) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The consumer writes from the screen, the agent Bob takes the conversation: its id. */
    private String converse(ConversationActivity screen, String text) throws Exception {
        host = server.getHost();
        ((TextView) screen.findViewById(R.id.lp_input)).setText(text);
        screen.findViewById(R.id.lp_send).performClick();
        // The first send creates the conversation on the server; only then can it be found and
        // accepted.
        String conversationId = serverConversation(consumerId()).getString("convId");
        messaging.acceptConversation(BRAND, conversationId, "Bob", null);
        // The screen's title switching to "Bob" marks the acceptance as received.
        await(() -> screen.getTitle().toString().equals("Bob"));
        return conversationId;
    }

    private JSONObject conversation() throws Exception {
        return serverConversation(consumerId());
    }

    @Test
    public void linkPreviewsShowThePagesTagsOrStoredPreviewOrPlainTextAndOpenTheLink() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.agentMessage(BRAND, conversationId, "See https://" + host + "/pages/winter-coats today");
        // The preview's title, description and site line are read from the linked page.
        await(() -> ConversationScreenTest.screen(screen).contains("|Winter coats|All about winter coats.|Pages on " + host + "|"));
        clickable(screen, "Winter coats", false).performClick();
        await(() -> !intents.isEmpty());
        assertEquals("https://" + host + "/pages/winter-coats", intents.get(0).getDataString());

        messaging.agentMessage(BRAND, conversationId, "https://" + host + "/pages/faq?bare");
        // A bare link with a query keeps its text, but its preview view is gone.
        await(() -> text(screen, "https://" + host + "/pages/faq?bare") != null && ((View) text(screen, "https://" + host
                + "/pages/faq?bare").getParent()).findViewById(R.id.lp_url_preview).getVisibility() == View.GONE);
        // The title, description and site sent with a form message are shown as its preview.
        MessagingManager.getInstance().getSdk().sendFormMessage(BRAND, BRAND, "Form https://" + host + "/pages/none",
                "https://" + host + "/pages/none", "Stored title", "Stored description", null, "Stored site");
        await(() -> ConversationScreenTest.screen(screen).contains("|Form https://" + host + "/pages/none|Stored title|Stored description|Stored site|"));

        // The list reuses that bubble for another link (as its adapter does) whose preview still loads: a tap opens that link.
        UrlMessageViewHolder reused = (UrlMessageViewHolder) ((RecyclerView) screen.findViewById(R.id.lp_messages))
                .findContainingViewHolder(text(screen, "Stored title"));
        // Recycling and then binding another URL copies how the list's adapter reuses a bubble.
        // The tap must open the newly bound link, not the stored one.
        reused.recycle();
        reused.bindText("https://" + host + "/pages/spring-hats", true);
        reused.itemView.findViewById(R.id.lp_url_preview).performClick();
        await(() -> intents.size() == 2);
        assertEquals("https://" + host + "/pages/spring-hats", intents.get(1).getDataString());
    }

    @Test
    public void timeToRespondAndOffHoursNoticesShowAndTheMenuMarksTheConversationUrgentOrNormal() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        // Read as seconds, 90061 = 86400 + 3600 + 60 + 1, which matches the expected one day, one
        // hour and one minute, with the last second not shown.
        messaging.setTtr(BRAND, conversationId, "NORMAL", 90061);
        await(() -> ConversationScreenTest.screen(screen).contains("|An agent will answer within 1 day 1 hour 1 minute|"));
        // A delay one hour ahead shows the off-hours text; a delay of 0 hides it again.
        messaging.setDelay(BRAND, conversationId, "DELAY", System.currentTimeMillis() + 3600000);
        TextView offHours = screen.findViewById(R.id.lp_off_hours_text);
        await(() -> offHours.getVisibility() == View.VISIBLE && offHours.getText().toString().startsWith("An agent will answer "));
        messaging.setDelay(BRAND, conversationId, "DELAY", 0);
        await(() -> offHours.getVisibility() == View.GONE);

        shadowOf(screen).clickMenuItem(R.id.lp_menu_urgent);
        // Each menu choice changes the conversation's ttrType on the server.
        await(() -> conversation().getJSONObject("ttr").getString("ttrType").equals("URGENT"));
        shadowOf(screen).clickMenuItem(R.id.lp_menu_normal);
        await(() -> conversation().getJSONObject("ttr").getString("ttrType").equals("NORMAL"));
    }

    @Test
    public void theMenuResolvesTheConversationAndBackSkipsItsSurvey() throws Exception {
        ConversationActivity screen = openConversation();
        converse(screen, "Hi");
        shadowOf(screen).clickMenuItem(R.id.lp_menu_resolve);
        await(() -> ConversationScreenTest.screen(screen).contains("|The conversation was resolved by consumer|")
                && screen.findViewById(R.id.lp_feedback_submit) != null);
        screen.onBackPressed();
        // Leaving the survey with back records it as skipped and removes it, while the screen
        // stays open.
        await(() -> conversation().has("csat") && screen.findViewById(R.id.lp_feedback_submit) == null);
        assertEquals("SKIPPED", conversation().getJSONObject("csat").getString("status"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void afterTheAgentClosesTheSurveyTakesStarsAndYesThenThanksAndGoes() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.closeConversation(BRAND, conversationId);
        View submit = await(() -> screen.findViewById(R.id.lp_feedback_submit));
        // The submit button stays disabled until an answer is given.
        assertFalse(submit.isEnabled());
        screen.findViewById(R.id.lp_feedback_star_4).performClick();
        screen.findViewById(R.id.lp_feedback_yes).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lp_feedback_thank_you).getVisibility());
        await(() -> conversation().has("csat"));
        // Four stars and "yes" are stored as stars 4 and resolved true.
        assertEquals("{\"field\":\"CSATField\",\"status\":\"FILLED\",\"stars\":4,\"resolved\":true}",
                conversation().getJSONObject("csat").toString());
        await(() -> screen.findViewById(R.id.lp_feedback_submit) == null);
    }

    @Test
    public void aSurveyAnsweredNoAloneGoesWithoutStars() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.closeConversation(BRAND, conversationId);
        View submit = await(() -> screen.findViewById(R.id.lp_feedback_submit));
        screen.findViewById(R.id.lp_feedback_yes).performClick();
        screen.findViewById(R.id.lp_feedback_no).performClick();
        submit.performClick();
        await(() -> conversation().has("csat"));
        // "No" chosen last overrides "yes", giving resolved false. With no star tapped, no stars
        // key is sent.
        assertEquals("{\"field\":\"CSATField\",\"status\":\"FILLED\",\"resolved\":false}", conversation().getJSONObject("csat").toString());
    }

    @Test
    public void longPressStartsTheSelectionTapsAddToItAndShareSendsTheTexts() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.agentMessage(BRAND, conversationId, "Hello Ann");
        await(() -> text(screen, "Hello Ann"));
        // A long press on the consumer's own bubble starts the selection, and a plain tap adds the
        // agent's bubble to it.
        clickable(screen, "Hi", true).performLongClick();
        clickable(screen, "Hello Ann", false).performClick();
        await(() -> text(screen, "Share")).performClick();
        // run() collects the share intent, unwrapped from any chooser, into intents.
        run();
        assertEquals(Intent.ACTION_SEND, intents.get(0).getAction());
        // The selected texts are joined with a newline in the order they were selected.
        assertEquals("Hi\nHello Ann", intents.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void agentTextShowsBoldMarkdownPhoneAndMailLinks() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.agentMessage(BRAND, conversationId, "<b>Big</b> news");
        messaging.agentMessage(BRAND, conversationId, "Read #md#[our docs](https://example.com/docs)#/md# first");
        messaging.agentMessage(BRAND, conversationId, "Call 555 123 4567 or mail help@example.com");
        Spanned bold = (Spanned) await(() -> text(screen, "Big news")).getText();
        // The b tags are removed, and "Big" (characters 0 to 3) carries a bold span.
        assertEquals(Typeface.BOLD, bold.getSpans(0, 3, StyleSpan.class)[0].getStyle());
        Spanned markdown = (Spanned) await(() -> text(screen, "Read our docs first")).getText();
        // The markdown markers are removed, and "our docs" (characters 5 to 13) carries the link
        // span with its URL.
        assertEquals("https://example.com/docs", markdown.getSpans(5, 13, HyperlinkColorSpan.class)[0].getURL());
        Spanned links = (Spanned) await(() -> text(screen, "Call 555 123 4567 or mail help@example.com")).getText();
        URLSpan[] spans = links.getSpans(0, links.length(), URLSpan.class);
        // The phone number and the address are linked in text order: tel: first, mailto: second.
        assertEquals("tel:555 123 4567", spans[0].getURL());
        assertEquals("mailto:help@example.com", spans[1].getURL());
    }

    @Test
    public void theConsumersLinkShowsOnItsSideWithItsState() throws Exception {
        ConversationActivity screen = openConversation();
        converse(screen, "Hi");
        ((TextView) screen.findViewById(R.id.lp_input)).setText("See https://" + host + "/pages/summer-shoes");
        screen.findViewById(R.id.lp_send).performClick();
        View row = await(() -> {
            TextView link = text(screen, "See https://" + host + "/pages/summer-shoes");
            return link != null ? (View) link.getParent().getParent() : null;
        });
        TextView time = row.findViewById(R.id.lp_timestamp);
        await(() -> time.getText().toString().equals("Just now · Sent"));
        // The bubble's right edge equals the row's width, so the consumer's message sits on the
        // right side.
        assertEquals(row.getWidth(), ((View) row.findViewById(R.id.lp_text).getParent()).getRight());
    }

    @Test
    public void aTapOnALinkedPhoneNumberOrAddressOpensItsApp() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        messaging.agentMessage(BRAND, conversationId, "Call +1 555 0100 or mail help@example.com");
        TextView text = await(() -> text(screen, "Call +1 555 0100 or mail help@example.com"));
        pressLink(text, "+1 555 0100");
        await(() -> intents.size() == 1);
        pressLink(text, "help@example.com");
        await(() -> intents.size() == 2);
        assertEquals("tel:+1 555 0100", intents.get(0).getDataString());
        assertEquals("mailto:help@example.com", intents.get(1).getDataString());
    }

    @Test
    public void aTextNotSentWhileTheServerRefusedTheSocketIsResentByATapOnIt() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        // The server refuses the socket until the later call reopens it, so the message is sent
        // while disconnected.
        messaging.setSocketsOpen(BRAND, conversationId, false);
        await(() -> !MessagingManager.getInstance().getSdk().isConnected(BRAND));
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Still there?");
        screen.findViewById(R.id.lp_send).performClick();
        messaging.setSocketsOpen(BRAND, conversationId, true);
        // A pause, a run and a resume let the screen reconnect after the socket reopens.
        top.pause();
        run();
        top.resume();
        View failed = await(() -> {
            TextView bubble = text(screen, "Still there?");
            // Waits until the bubble's timestamp ends with "Not sent", then taps the bubble to
            // resend it.
            return bubble != null && bubble.getParent() instanceof View && ((TextView) ((View) bubble.getParent())
                    .findViewById(R.id.lp_timestamp)).getText().toString().endsWith("Not sent") ? clickable(screen, "Still there?", false) : null;
        });
        failed.performClick();
        String dialogId = conversation().getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        await(() -> messaging.events(BRAND, dialogId, 0).toString().contains("Still there?"));
    }

    @Test
    public void theTypingAgentShowsItsAvatarBelowTheLastMessage() throws Exception {
        ConversationActivity screen = openConversation();
        // The host comes from the server directly, because this test does not call converse.
        String avatar = "https://" + server.getHost() + "/pages/bob.png";
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hi");
        screen.findViewById(R.id.lp_send).performClick();
        String conversationId = serverConversation(consumerId()).getString("convId");
        messaging.acceptConversation(BRAND, conversationId, "Bob", avatar);
        await(() -> screen.getTitle().toString().equals("Bob"));
        messaging.agentChatState(BRAND, conversationId, "COMPOSING");
        // typingIndicator is a private field of the fragment in android.R.id.content.
        Object typing = field(screen.getSupportFragmentManager().findFragmentById(android.R.id.content), "typingIndicator");
        await(() -> avatar.equals(field(typing, "agentAvatarUrl")));
        RecyclerView list = screen.findViewById(R.id.lp_messages);
        // Drawing the list onto a bitmap forces a layout and decoration pass. A bottom decoration
        // taller than 2 px under the last row leaves room for the avatar.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getLayoutManager().getBottomDecorationHeight(list.getChildAt(list.getChildCount() - 1)) > 2);
    }

    /** The text's link (its own text named) chosen and pressed, as a keyboard does: the text's links take it. */
    private static void pressLink(TextView view, String link) {
        // indexOf gives -1 if the link text is absent.
        Spannable text = (Spannable) view.getText();
        int start = text.toString().indexOf(link);
        Selection.setSelection(text, start, start + link.length());
        // Enter with a selection over a link span is handled by the text's movement method, which
        // opens that link.
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void anEmptyConversationShowsTheWelcomeMessageWhoseQuickReplyIsSent() throws Exception {
        ConversationActivity screen = openConversation();
        // With no messages yet, the welcome text and its two quick replies are shown.
        await(() -> ConversationScreenTest.screen(screen).contains("|Welcome! How can we help you today?|Just now|Track my order|Talk to an agent|"));
        clickable(screen, "Talk to an agent", false).performClick();
        JSONObject conversation = serverConversation(consumerId());
        String dialogId = conversation.getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        await(() -> messaging.events(BRAND, dialogId, 0).toString().contains("Talk to an agent"));
        // Once a reply is sent, the quick replies are removed, so "Track my order" no longer
        // shows.
        await(() -> text(screen, "Track my order") == null);
    }

    @Test
    public void theCoBrowseBarShowsTheAgentWhileTheSessionIsOpen() throws Exception {
        ConversationActivity screen = openConversation();
        String conversationId = converse(screen, "Hi");
        View bar = screen.findViewById(R.id.lp_cobrowse_toolbar);
        // The co-browse bar stays hidden until a session opens, then shows the agent's name, and
        // hides again when the session closes.
        assertEquals(View.GONE, bar.getVisibility());
        messaging.cobrowse(BRAND, conversationId, true);
        await(() -> bar.getVisibility() == View.VISIBLE
                && ((TextView) screen.findViewById(R.id.lp_cobrowse_agent_name)).getText().toString().equals("Bob"));
        messaging.cobrowse(BRAND, conversationId, false);
        await(() -> bar.getVisibility() == View.GONE);
    }
}
