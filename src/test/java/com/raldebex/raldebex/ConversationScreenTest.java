/*
 * Drives the conversation activity through the shared test base and a fake messaging backend, and
 * checks results by reading the screen's visible text. screen and collect walk the window's view
 * tree depth first and join every visible, non-empty TextView text with a trailing '|', so
 * assertions can match exact neighbouring texts such as a message followed by its state line. Each
 * test opens the screen, or launches the app and routes to it, then acts on its views. It drives
 * the agent side through messaging and polls with await until the screen or the backend's recorded
 * events show the expected result.
 */
package com.raldebex.raldebex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.ConversationActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;


/** The conversation screen as the app opens it: history, sending, receiving and typing. */
public class ConversationScreenTest extends AppTestBase {

    /** The screen's visible texts, joined by '|'. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so text inside hidden
        // containers never reaches the joined string.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so no '||' pairs appear; a bubble 'Hi' followed by its state
        // line gives 'Hi|Just now · Sent|'.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void sentTextIsListedWithItsState() throws Exception {
        ConversationActivity screen = openConversation();
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hello there");
        screen.findViewById(R.id.lp_send).performClick();
        // The leading and trailing '|' make the match exact: the message text, then its time and
        // state as the very next visible text.
        await(() -> screen(screen).contains("|Hello there|Just now · Sent|"));
        // The stored message row gives the dialog id, and the backend's events from sequence 0
        // show that the first published message carried the typed text.
        String dialogId = rows("select dialogId from messages where text='Hello there'");
        assertEquals("Hello there", messaging.events(BRAND, dialogId, 0).getJSONObject(0).getJSONObject("event").getString("message"));
    }

    @Test
    public void agentMessagesAndTypingAreShownAndTheConsumersTypingSent() throws Exception {
        ConversationActivity screen = openConversation();
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hi");
        screen.findViewById(R.id.lp_send).performClick();
        // Sending the first message makes the backend create the conversation, so its id and its
        // first dialog's id can be read back to drive the agent side.
        JSONObject conversation = serverConversation(consumerId());
        String conversationId = conversation.getString("convId");
        String dialogId = conversation.getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        messaging.acceptConversation(BRAND, conversationId, "Bob", null);

        // The agent types: the indicator takes its place below the last message.
        messaging.agentChatState(BRAND, conversationId, "COMPOSING");
        RecyclerView list = screen.findViewById(R.id.lp_messages);
        // Each poll draws the list into an offscreen 320x480 bitmap so layout and item decorations
        // run, then checks the first decoration's bottom offset for the last child.
        await(() -> {
            list.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
            if (list.getChildCount() == 0) {
                return false;
            }
            Rect offsets = new Rect();
            list.getItemDecorationAt(0).getItemOffsets(offsets, list.getChildAt(list.getChildCount() - 1), list, new RecyclerView.State());
            return offsets.bottom > 2;
        });

        // The agent's message is listed, the title names the agent, and the message goes back as read.
        int sequence = messaging.agentMessage(BRAND, conversationId, "How can I help?");
        await(() -> screen(screen).contains("How can I help?|Just now|") && screen.getTitle().toString().equals("Bob"));
        // Events are read from the agent message's sequence onward, so a READ event there shows
        // the screen acknowledged that message.
        await(() -> messaging.events(BRAND, dialogId, sequence).toString().contains("READ"));

        // The consumer writes: the agent hears the consumer's chat state.
        ((TextView) screen.findViewById(R.id.lp_input)).setText("I need");
        // Only the input text changes and nothing is sent, so the COMPOSING event must come from
        // typing alone.
        await(() -> messaging.events(BRAND, dialogId, sequence).toString().contains("COMPOSING"));
    }

    @Test
    public void historyOfAClosedConversationIsShownWithItsResolveMessage() throws Exception {
        // The conversation is requested, accepted, answered and closed on the backend before the
        // app routes to it, so the screen has to load it as history.
        MainActivity main = launchApp();
        String consumer = consumerId();
        String conversationId = messaging.requestConversation(BRAND, consumer);
        messaging.acceptConversation(BRAND, conversationId, "Carol", null);
        messaging.agentMessage(BRAND, conversationId, "Your order shipped");
        messaging.closeConversation(BRAND, conversationId);

        // The route is invoked through the app's channel with a list of arguments, and the started
        // activity is then taken from the top activity once it is a ConversationActivity.
        dart(main, "com.raldebex/evdedex", "routeToConversation", Arrays.asList("Ann", "Lee", null, "Smith", "555"));
        ConversationActivity screen = (ConversationActivity) await(() -> top.get() instanceof ConversationActivity ? top.get() : null);
        await(() -> screen(screen).contains("Your order shipped|") && screen(screen).contains("The conversation was resolved by agent|"));
    }

    /** Clicks the view showing the text, or its nearest parent that takes clicks. */
    private static void click(View view, String text) {
        // Only a whole-text match counts, and the walk does not descend into a matching view.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            View target = view;
            // Climbs from the matched text to the first ancestor with a click listener, so a label
            // inside a button-like row clicks the row.
            while (!target.hasOnClickListeners()) {
                target = (View) target.getParent();
            }
            target.performClick();
        } else if (view instanceof ViewGroup) {
            // Every match in the tree is clicked, not just the first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void structuredContentAndQuickRepliesAreShownAndTheirClicksPublish() throws Exception {
        ConversationActivity screen = openConversation();
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hi");
        screen.findViewById(R.id.lp_send).performClick();
        JSONObject conversation = serverConversation(consumerId());
        String conversationId = conversation.getString("convId");
        String dialogId = conversation.getJSONArray("dialogs").getJSONObject(0).getString("dialogId");
        messaging.acceptConversation(BRAND, conversationId, "Bob", null);
        // The rich content is a vertical layout with a text and a 'Large' button that publishes
        // 'Large, please'; the quick replies offer 'Yes', which publishes 'Yes', and 'No', which
        // has no actions.
        messaging.richContent(BRAND, conversationId, new JSONObject("{'type':'vertical','elements':[{'type':'text','text':'Pick a size'},"
                + "{'type':'button','title':'Large','click':{'actions':[{'type':'publishText','text':'Large, please'}]}}]}"),
                new JSONObject("{'type':'quickReplies','itemsPerRow':2,'replies':[{'type':'button','title':'Yes',"
                + "'click':{'actions':[{'type':'publishText','text':'Yes'}]}},{'type':'button','title':'No','click':{'actions':[]}}]}"));
        await(() -> screen(screen).contains("Pick a size|Large|Yes|No|"));

        click(screen.getWindow().getDecorView(), "Large");
        await(() -> messaging.events(BRAND, dialogId, 0).toString().contains("Large, please"));
        // After the click the published text shows as a message and 'No|' is no longer visible, so
        // the quick replies are gone.
        await(() -> screen(screen).contains("Large, please|") && !screen(screen).contains("No|"));
    }
}
