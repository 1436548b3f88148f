package com.raldebex.raldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdedex.infra.R;
import com.evdedex.infra.messaging_ui.ConversationActivity;

import org.junit.Test;

import java.util.Arrays;

import app.messaging.MessagingManager;

/** The conversation screen as the app opens it: history, sending, receiving and typing. */
public class ConversationScreenTest extends AppTestBase {

    /** The screen's visible texts, joined by '|'. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private ConversationActivity openConversation() throws Exception {
        MainActivity main = launchApp();
        run();
        dart(main, "com.raldebex/evdedex", "routeToConversation", Arrays.asList("Ann", "Lee", null, "Smith", "555"));
        ConversationActivity screen = (ConversationActivity) await(() -> top.get() instanceof ConversationActivity ? top.get() : null);
        await(() -> MessagingManager.getInstance().getSdk().isConnected(BRAND));
        return screen;
    }

    @Test
    public void sentTextIsListedWithItsState() throws Exception {
        ConversationActivity screen = openConversation();
        ((TextView) screen.findViewById(R.id.lp_input)).setText("Hello there");
        screen.findViewById(R.id.lp_send).performClick();
        await(() -> screen(screen).contains("Hello there|Just now · Sent|"));
        String consumer = consumerId();
        assertEquals(1, messaging.conversations(BRAND).length() > 0 ? 1 : 0);
        assertTrue(rows("select text from messages").contains("Hello there"));
    }
}
