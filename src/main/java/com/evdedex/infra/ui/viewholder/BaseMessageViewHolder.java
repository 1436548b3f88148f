package com.evdedex.infra.ui.viewholder;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.heapanalytics.android.internal.HeapInternal;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.message.Message;
import com.evdedex.infra.ui.StringRes;
import com.evdedex.infra.ui.ThemeAttrs;
import com.evdedex.infra.ui.ViewIds;
import com.evdedex.infra.ui.util.ViewUtils;
import com.evdedex.infra.utils.TimeFormatter;

import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for message view holders
 */
public abstract class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    protected long timestamp;
    /**
     * The view which contain the text
     */
    protected TextView textView;
    /**
     * Only linkifyText sets this. It is never cleared, so a reused holder keeps the last type
     * found.
     */
    private LinkType linkType;

    public enum LinkType {
        URL,
        PHONE,
        EMAIL,
        NAVIGATION,
    }

    public BaseMessageViewHolder(View v) {
        super(v);
        textView = v.findViewById(ViewIds.text);
    }

    /**
     * Null or empty text leaves the view untouched and skips bindContent.
     */
    public void bindExtras(Bundle extras, Message m) {
        String text = extras.getString("EXTRA_MESSAGE_TEXT", null);

        if (!TextUtils.isEmpty(text)) {
            setHtmlText(text);
            bindContent();
        }
    }

    public abstract void bindContent();

    /**
     * The goal of this function is to provide the context to all sub classes
     */
    protected Context getContext() {
        return itemView.getContext();
    }

    /**
     * @return – Linktype or <code>null</code> if not a link
     */
    public LinkType getLinkType() {
        return linkType;
    }

    public String getText() {
        return textView.getText().toString();
    }

    /**
     * Under 60000 ms (1 minute) shows "just now". Under 1200000 ms (20 minutes) shows whole
     * minutes, e.g. 150000 ms gives 2. A future timestamp has a negative difference and also shows
     * "just now".
     */
    protected String formatTimestamp(long timeToFormat) {
        //Formatting for messages that sent before 20 minutes or less
        if (!FeatureFlags.getBoolean(ThemeAttrs.disableRelativeTimestamp)) {
            long timeDiff = System.currentTimeMillis() - timeToFormat;
            if (timeDiff < DateUtils.MINUTE_IN_MILLIS) {
                return itemView.getContext().getString(StringRes.justNow);
            } else if (timeDiff < 1200000) {
                return String.format(itemView.getContext().getString(StringRes.minutesAgo), timeDiff / DateUtils.MINUTE_IN_MILLIS);
            } else {
                return TimeFormatter.formatTime(itemView.getContext().getString(StringRes.timeFormat),DateFormat.SHORT, timeToFormat);
            }
        } else {
            return TimeFormatter.formatTime(itemView.getContext().getString(StringRes.timeFormat),DateFormat.SHORT, timeToFormat);
        }
    }

    /**
     * Apply linkify to the text and set LinkType.
     * @param textView    The textView that contain the text we want to linkify
     * @return whether a link was found in the text
     */
    protected boolean linkifyText(final TextView textView) {
        // Non-empty regular expressions from the resources replace the default patterns

        final String phonePattern = textView.getContext().getString(StringRes.phoneRegex);
        // The checks run phone, then URL, then email. Each match overwrites linkType, so with
        // several kinds present the last matching check wins.
        final String webPattern = textView.getContext().getString(StringRes.webUrlRegex);
        final String emailPattern = textView.getContext().getString(StringRes.emailRegex);

        boolean isTextHasLink = false;

        if (!TextUtils.isEmpty(phonePattern)) {
            // The text is cast to Spannable; a TextView holding non-Spannable text throws
            // ClassCastException here.
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Pattern.compile(phonePattern), "tel:", null, IDENTITY_TRANSFORM)) {
                isTextHasLink = true;
                linkType = LinkType.PHONE;
            }
        } else {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Patterns.PHONE, "tel:",
                    PHONE_FILTER, IDENTITY_TRANSFORM)) {

                isTextHasLink = true;
                linkType = LinkType.PHONE;
            }
        }

        if (!TextUtils.isEmpty(webPattern)) {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Pattern.compile(webPattern), null, NO_AT_PREFIX_FILTER, IDENTITY_TRANSFORM)) {
                isTextHasLink = true;
                linkType = LinkType.URL;
            }
        } else {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Patterns.WEB_URL, "http://",
                    new String[]{"https://"}, NO_AT_PREFIX_FILTER, IDENTITY_TRANSFORM)) {
                isTextHasLink = true;
                linkType = LinkType.URL;
            }
        }

        if (!TextUtils.isEmpty(emailPattern)) {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Pattern.compile(emailPattern), "mailto:", null, IDENTITY_TRANSFORM)) {
                isTextHasLink = true;
                linkType = LinkType.EMAIL;
            }
        } else {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Patterns.EMAIL_ADDRESS, "mailto:", null, IDENTITY_TRANSFORM)) {
                isTextHasLink = true;
                linkType = LinkType.EMAIL;
            }
        }

        // Fall back to the built-in link masks when nothing matched
        if (!isTextHasLink) {
            if (LinkifyCompat.addLinks((Spannable) textView.getText(), Linkify.WEB_URLS)) {
                isTextHasLink = true;
                linkType = LinkType.URL;
            } else if (LinkifyCompat.addLinks((Spannable) textView.getText(), Linkify.EMAIL_ADDRESSES)) {
                isTextHasLink = true;
                linkType = LinkType.EMAIL;
            }
        }

        return isTextHasLink;
    }

    /**
     * Set accessibility label for accessibilityEvent populating.
     */
    public void setAccessibilityLabel(String label) {
        // Setting string for talkback actions in the view
        itemView.setContentDescription(label);
        // Report the view as not accessibility-focused
        itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setAccessibilityFocused(false);
            }
        });
    }


    /**
     * Mark the root view clickable and invoke the click listener on it
     */
    public void setClickAction(View.OnClickListener onClickListener) {
        // Calls the listener at once with itemView rather than registering it;
        // setRootClickListener registers instead.
        itemView.setClickable(true);
        onClickListener.onClick(itemView);
    }

    /**
     * Mark the root view long clickable and invoke the long click listener on it
     */
    public boolean setLongClickAction(View.OnLongClickListener longClickListener) {
        // Calls the listener at once and returns its result; nothing is registered for later long
        // clicks.
        itemView.setLongClickable(true);
        return longClickListener.onLongClick(itemView);
    }

    /**
     * Set click listener on the message text
     */
    protected void setTextClickListener(View.OnClickListener clickListener) {
        textView.setOnClickListener(clickListener);
    }

    /**
     * Set long click listener on the message text
     */
    protected void setTextLongClickListener(View.OnLongClickListener longClickListener) {
        textView.setOnLongClickListener(longClickListener);
    }

    /**
     * Set html <b>text</b> in the message.
     */
    public void setHtmlText(String htmlText) {

        CharSequence htmlOrString = htmlText;

        // Text without HTML is set as the raw string, unparsed.
        if (ViewUtils.containsHtmlTag(htmlText)) {

            // FROM_HTML_MODE_LEGACY exists from API 24 (N). Older versions use the single-argument
            // form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                htmlOrString = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
            } else {
                htmlOrString = Html.fromHtml(htmlText);
            }
        }

        HeapInternal.suppress_android_widget_TextView_setText(textView, htmlOrString);
    }

    /**
     * Set click listener on root layout
     */
    public void setRootClickListener(View.OnClickListener clickListener) {
        itemView.setClickable(true);
        itemView.setOnClickListener(clickListener);
    }

    /**
     * Set long click listener on root layout
     */
    public void setRootLongClickListener(View.OnLongClickListener longClickListener) {
        itemView.setLongClickable(true);
        itemView.setOnLongClickListener(longClickListener);
    }

    /**
     * Hook for subclasses; does nothing by default
     */
    public void onDetach() {

    }

    /**
     * Hook for subclasses; does nothing by default
     */
    public void onAttach() {

    }

    /**
     * Stores the message timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * Uses the matched text itself as the link target and ignores the url argument.
     */
    private static Linkify.TransformFilter IDENTITY_TRANSFORM = new Linkify.TransformFilter() {
        @Override public String transformUrl(Matcher match, String url) {
            return match.group();
        }
    };

    private static Linkify.MatchFilter NO_AT_PREFIX_FILTER = new Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s,
                                   int start,
                                   int end) {
            // Return false if there is a @ in front of the text
            if (start == 0) {
                return true;
            }
            else {
                return (s.charAt(start - 1) != '@');
            }
        }
    };

    private static Linkify.MatchFilter PHONE_FILTER = new Linkify.MatchFilter() {
        @Override
        public boolean acceptMatch(CharSequence s,
                                   int start,
                                   int end) {
            // This will check if its the first char in text
            if (start == 0) {
                return true;
            }
            else if (s.charAt(start - 1) == ' '
                    || s.charAt(start - 1) == '+'
                    || s.charAt(start - 1) == '*'
                    || s.charAt(start - 1) == '#' ) {

                return end == s.length() || s.charAt(end) == ' ' || s.charAt(end) == '+'
                        || s.charAt(end) == '*'
                        || s.charAt(end) == '#';

            }
            return false;
        }
    };
}
