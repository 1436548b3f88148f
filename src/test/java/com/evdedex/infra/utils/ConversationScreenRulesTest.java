/*
 * Checks the texts of the conversation screen on real layouts inflated under Robolectric with the
 * SDK initialized. It covers relative times on an agent bubble and day names on date lines, link
 * detection in bubble text, markdown hyperlink parsing and rendering, the off-hours notice's
 * wording and timed hiding on the main looper, and resolution of preview image URLs. init sets
 * Robolectric's SystemClock to the wall clock, so delays computed from System.currentTimeMillis
 * line up with the time the looper advances through.
 */
package com.evdedex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.R;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.messaging_ui.uicomponents.inlinenotice.OffHoursNotice;
import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkColorSpan;
import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkUtils;
import com.evdedex.infra.messaging_ui.utils.hyperlink.LinkParser;
import com.evdedex.infra.messaging_ui.viewholder.AgentMessageViewHolder;
import com.evdedex.infra.ui.util.UrlUtils;
import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder.LinkType;
import com.evdedex.infra.ui.viewholder.DateViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules the conversation screen's texts follow: times, links, markdown, off hours, previews. */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreenRulesTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        SdkComponents.instance.init(app);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * The text is bound through the "EXTRA_MESSAGE_TEXT" extra, and link detection is done during
     * this bind.
     */
    private AgentMessageViewHolder bubble(String text) {
        AgentMessageViewHolder holder = new AgentMessageViewHolder(LayoutInflater.from(app).inflate(R.layout.lp_message_agent, null));
        Bundle extras = new Bundle();
        extras.putString("EXTRA_MESSAGE_TEXT", text);
        holder.bindExtras(extras, null);
        return holder;
    }

    @Test
    public void timesAreJustNowThenMinutesAgoThenTheClockAndDateLinesNameTheDay() {
        long now = System.currentTimeMillis();
        AgentMessageViewHolder holder = bubble("Hi");
        TextView time = holder.itemView.findViewById(R.id.lp_timestamp);
        // 59 s ago still reads "Just now"; 150 s, which is 2.5 minutes, reads "2 minutes ago"; 20
        // minutes ago shows the short clock time instead.
        holder.setTimestamp(now - 59000);
        assertEquals("Just now", time.getText().toString());
        holder.setTimestamp(now - 150000);
        assertEquals("2 minutes ago", time.getText().toString());
        holder.setTimestamp(now - 1200000);
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now - 1200000)), time.getText().toString());

        DateViewHolder date = new DateViewHolder(LayoutInflater.from(app).inflate(R.layout.lp_message_date, null));
        TextView line = (TextView) date.itemView;
        date.bindDate(now);
        assertEquals("Today", line.getText().toString());
        // One day back is named "Yesterday"; three days back falls to the short date format.
        date.bindDate(now - DAY);
        assertEquals("Yesterday", line.getText().toString());
        date.bindDate(now - 3 * DAY);
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(now - 3 * DAY)), line.getText().toString());
    }

    @Test
    public void linksArePhoneNumbersAfterASeparatorWebOrMailAddresses() {
        AgentMessageViewHolder phone = bubble("Call 555 123 4567 now");
        assertEquals(LinkType.PHONE, phone.getLinkType());
        // "Call 555 123 4567 now" is 21 characters long, so the span search covers the whole text;
        // the URL keeps the spaces of the number behind "tel:".
        assertEquals("tel:555 123 4567", ((Spanned) ((TextView) phone.itemView.findViewById(R.id.lp_text)).getText()).getSpans(0, 21, URLSpan.class)[0].getURL());
        // Digits glued to a word are not taken as a phone number, so no link type is set.
        assertNull(bubble("Room5551234567 is free").getLinkType());
        // A bare domain with a path counts as a URL even without a scheme.
        assertEquals(LinkType.URL, bubble("See example.com/offer").getLinkType());
        assertEquals(LinkType.EMAIL, bubble("Mail help@example.com").getLinkType());
    }

    @Test
    public void markdownLinksNeedATitleAUrlAndAClosingTag() {
        // Of the three candidates, the first is complete, the second has an empty title and the
        // third lacks its closing tag, so only the first is parsed.
        String message = "A #md#[one](https://a.io/x)#/md# B #md#[](http://b.io)#/md# C #md#[three](http://c.io)";
        List<LinkParser> links = HyperlinkUtils.INSTANCE.parseHyperlinks(message);
        assertEquals(1, links.size());
        assertEquals("one", links.get(0).getTitle());
        String rest = " B #md#[](http://b.io)#/md# C #md#[three](http://c.io)";
        Spanned shown = HyperlinkUtils.INSTANCE.applyHyperlinks(message, links, 0xFF0000FF);
        // Only the complete link is replaced by its title, so "one" sits at offsets 2 to 5 and the
        // rest of the text stays as written.
        assertEquals("A one" + rest, shown.toString());
        assertEquals("https://a.io/x", shown.getSpans(2, 5, HyperlinkColorSpan.class)[0].getURL());
        assertEquals("A one" + rest, HyperlinkUtils.INSTANCE.stripMarkdown(message));
        // A link with an ftp scheme is not parsed at all.
        assertEquals(0, HyperlinkUtils.INSTANCE.parseHyperlinks("#md#[app](ftp://a.io/x)#/md#").size());
    }

    @Test
    public void offHoursNoticeTellsTheDayAndTimeAndHidesWhenTheDelayEnds() {
        TextView view = new TextView(app);
        view.setVisibility(View.GONE);
        OffHoursNotice notice = new OffHoursNotice(app.getResources(), view);
        // Tomorrow at 10:00, with the seconds left as they are now; ten is the short time text
        // expected in both messages.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        String ten = DateFormat.getTimeInstance(DateFormat.SHORT).format(tomorrow.getTime());
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", tomorrow.getTimeInMillis()));
        assertEquals("An agent will answer tomorrow at " + ten, view.getText().toString());
        // Adding two more days puts the end three days ahead, which is shown by weekday and date
        // rather than as "tomorrow".
        tomorrow.add(Calendar.DAY_OF_YEAR, 2);
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", tomorrow.getTimeInMillis()).putExtra("DELAY_TILL_WHEN_CHANGED", true));
        assertEquals("An agent will answer on " + TimeFormatter.formatDate("EEEE, MMMM d", 1, tomorrow.getTimeInMillis())
                + " at " + ten, view.getText().toString());
        // An end time of -1 hides the notice.
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", -1L));
        assertEquals(View.GONE, view.getVisibility());

        // A delay past what a timer takes stays shown; a near one hides when it ends.
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", System.currentTimeMillis() + 30 * DAY));
        // After an hour of looper time the 30-day notice is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(View.VISIBLE, view.getVisibility());
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", System.currentTimeMillis() + 2000).putExtra("DELAY_TILL_WHEN_CHANGED", true));
        // Idling 2100 ms passes the 2000 ms end, so the notice is hidden by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, view.getVisibility());
        // A later end time told before an earlier one came keeps the notice until the later one.
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", System.currentTimeMillis() + 2000));
        notice.show(app, new Intent().putExtra("DELAY_TILL_WHEN", System.currentTimeMillis() + 60000).putExtra("DELAY_TILL_WHEN_CHANGED", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void previewImagesResolveAgainstThePage() {
        // A path starting with "/" replaces the base path; a relative name is appended to a base
        // without a path; an absolute URL is returned unchanged.
        assertEquals("https://h.io/i.png", UrlUtils.resolveUrl("https://h.io/a/b", "/i.png"));
        assertEquals("https://h.io/i.png", UrlUtils.resolveUrl("https://h.io", "i.png"));
        assertEquals("https://c.io/i.png", UrlUtils.resolveUrl("https://h.io/a", "https://c.io/i.png"));
    }
}
