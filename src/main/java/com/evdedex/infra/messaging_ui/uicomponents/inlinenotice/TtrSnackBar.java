/*
 * Shows the estimated time to response as a Material Snackbar anchored to the given view. A
 * resource flag read once in the constructor picks the mode. SHORTLY shows a fixed string, while
 * TIMESTAMP builds the text from the TtrEstimate in the intent by joining day, hour and minute
 * plurals into the format string. Each show creates a new Snackbar with a duration from feature
 * flags (a separate value when accessibility is on) and applies an optional custom font. hide
 * dismisses the latest Snackbar.
 */
package com.evdedex.infra.messaging_ui.uicomponents.inlinenotice;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.BooleanResources;
import com.evdedex.infra.messaging_ui.DimenResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.PluralResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.utils.DisplayUtils;

import app.conversation.TtrEstimate;

/**
 * A Snackbar component used to show the TTR message.
 */
public class TtrSnackBar implements InlineNotice {
    private enum DisplayMode {
        TIMESTAMP,
        SHORTLY
    }

    /**
     * In SHORTLY mode this is the whole message; in TIMESTAMP mode it is formatted with a single
     * argument, the joined duration text.
     */
    private String messageFormat;
    private DisplayMode displayMode;
    private View anchorView;
    private Snackbar snackBar;

    public TtrSnackBar(Resources resources, View anchorView) {
        this.anchorView = anchorView;
        int textResource;
        if (resources.getBoolean(BooleanResources.ttrShowTimestamp)) {
            displayMode = DisplayMode.TIMESTAMP;
            textResource = StringResources.ttrTimestampFormat;
        } else {
            displayMode = DisplayMode.SHORTLY;
            textResource = StringResources.ttrShortly;
        }
        messageFormat = resources.getString(textResource);
    }

    /**
     * Zero parts are skipped, and each count both selects the plural form and fills it in. For
     * example, 0 days, 2 hours and 15 minutes gives the hours plural followed directly by the
     * minutes plural, with no separator added. A null estimate, or one with all parts zero,
     * returns null.
     */
    private String buildTtrText(Context context, TtrEstimate estimate) {
        if (estimate != null) {
            boolean hasTime = false;
            StringBuilder ttr = new StringBuilder();
            if (estimate.days > 0) {
                ttr.append(context.getResources().getQuantityString(PluralResources.ttrDays, estimate.days, estimate.days));
                hasTime = true;
            }
            if (estimate.hours > 0) {
                ttr.append(context.getResources().getQuantityString(PluralResources.ttrHours, estimate.hours, estimate.hours));
                hasTime = true;
            }
            if (estimate.minutes > 0) {
                ttr.append(context.getResources().getQuantityString(PluralResources.ttrMinutes, estimate.minutes, estimate.minutes));
                hasTime = true;
            }
            if (hasTime) {
                return String.format(messageFormat, ttr);
            }
        }
        return null;
    }

    /***
     * Applies the configured custom font, if any, to the TTR text
     * @param context used to load fonts from the assets
     */
    private void applyCustomFont(Context context) {
        String fontName = FeatureFlags.getString(StringResources.ttrCustomFont);

        if (!TextUtils.isEmpty(fontName)) {
            View snackbarView = snackBar.getView();
            TextView textViewSnackbar =  snackbarView.findViewById(IdResources.snackbarText);
            try {
                final Typeface typeface;
                // A name containing a dot is loaded as an asset file path; any other name is
                // treated as a font family name. Failures, such as a missing asset, are logged,
                // and the Snackbar keeps its default font.
                if (fontName.toLowerCase().contains(".")) {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                } else {
                    typeface = Typeface.create(fontName, Typeface.NORMAL);

                }
                textViewSnackbar.setTypeface(typeface);
            } catch (Exception e) {
                Logger.INSTANCE.warn("TTRSnackBar", "applyCustomFont: Error setting custom font: " + fontName, e);
            }
        }
    }

    private void showSnackBar(Context context, String message) {
        // The flag value goes straight to Snackbar.make, which accepts either its LENGTH_
        // constants or milliseconds.
        int duration = FeatureFlags.getInt(DimenResources.ttrSnackbarDuration);
        if (DisplayUtils.isAccessibilityEnabled(context)) {
            duration = FeatureFlags.getInt(DimenResources.ttrSnackbarDurationAccessibility);
        }
        Logger.INSTANCE.debug("TTRSnackBar", "show TTR with message " + message);
        // snackBar has to be assigned before applyCustomFont, which reads this Snackbar's view.
        snackBar = Snackbar.make(anchorView, message, duration);
        applyCustomFont(context);
        if (!snackBar.isShown()) {
            snackBar.show();
        }
    }

    @Override
    public void show(Context context, Intent intent) {
        String ttrText;
        if (displayMode == DisplayMode.SHORTLY) {
            ttrText = messageFormat;
        } else {
            TtrEstimate estimate =
                    intent.getParcelableExtra("CONVERSATION_TTR_TIME");
            ttrText = buildTtrText(context, estimate);
        }
        // Null or empty text shows nothing, for example when the estimate parts are all zero.
        if (!TextUtils.isEmpty(ttrText)) {
            showSnackBar(context, ttrText);
        }
    }

    @Override
    public void hide() {
        // Before the first show, snackBar is null and hiding does nothing.
        if (snackBar != null && snackBar.isShown()) {
            snackBar.dismiss();
        }
    }
}
