/*
 * Shows a message that contains a link, either as plain text or with a preview card of title,
 * description, site name and image. bindText first checks PreviewCache using the message text. On
 * a miss it tries to read the text as a stored preview JSON, and if that throws it fetches the
 * preview for the URL through PreviewLoader with a UrlPreviewCallback. Fetched previews that pass
 * a quality check are cached under their original URL, and failed or thin ones fall back to plain
 * text. recycle cancels the pending callback and image request and resets the card to its loading
 * state before the row is reused.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evdedex.infra.configuration.FeatureFlags;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.messaging_ui.BooleanResources;
import com.evdedex.infra.messaging_ui.ColorResources;
import com.evdedex.infra.messaging_ui.DrawableResources;
import com.evdedex.infra.messaging_ui.IdResources;
import com.evdedex.infra.messaging_ui.StringResources;
import com.evdedex.infra.messaging_ui.StyleResources;
import com.evdedex.infra.messaging_ui.selection.AbstractSelectionHelper;
import com.evdedex.infra.ui.util.UrlUtils;
import com.evdedex.infra.ui.util.style.ViewStyler;
import com.evdedex.infra.utils.ImageLoader;
import com.evdedex.infra.utils.PreviewCache;
import com.evdedex.infra.utils.PreviewData;
import com.evdedex.infra.utils.PreviewLoader;
import com.evdedex.infra.utils.UrlCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import app.sdk.messaging.model.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View holder for representing url sent/received messages
 */


public class UrlMessageViewHolder extends MessageViewHolder {

    private ProgressBar progressBar;
    private TextView descriptionView;
    private TextView titleView;
    private TextView siteNameView;
    private LinearLayout previewContainer;
    private ImageView previewImage;
    /**
     * Read from the link_preview_enabled feature flag in the constructor. When it is false, the
     * card is hidden and the text gets the plain bubble.
     */
    private boolean previewEnabled = true;

    /**
     * Callback for the current preview fetch. It is replaced on each fallback fetch and marked
     * cancelled in recycle.
     */
    private UrlCallback urlCallback = new UrlPreviewCallback();
    /**
     * originalUrl is what a tap opens, and an empty value makes the tap use the shown text.
     * imageUrl is resolved against originalUrl in loadPreviewImage before it is loaded.
     */
    private String originalMessage, originalUrl, imageUrl;


    public UrlMessageViewHolder(View itemView, ChatMessage.MessageType viewType, AbstractSelectionHelper selectionHelper) {
        super(itemView, viewType);

        previewImage = itemView.findViewById(IdResources.image);
        progressBar = itemView.findViewById(IdResources.progress_bar);
        descriptionView = itemView.findViewById(IdResources.description);
        titleView = itemView.findViewById(IdResources.title);
        siteNameView = itemView.findViewById(IdResources.site_name);
        previewContainer = itemView.findViewById(IdResources.preview_container);

        // The row starts in the loading state, and the spinner is hidden once preview data or
        // plain text is shown.
        progressBar.setVisibility(View.VISIBLE);
        this.selectionHelper = selectionHelper;
        previewContainer.setOnClickListener(this::onContainerClick);
        previewContainer.setOnLongClickListener(this::onContainerLongClick);
        setTextClickListener(this::onPreviewClick);
        previewEnabled = FeatureFlags.getBoolean(BooleanResources.link_preview_enabled);
    }

    private void hidePreviewImage() {
        previewImage.setVisibility(View.GONE);
        previewImage.setImageDrawable(null);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void onContainerClick(View v) {
        openUrl();
    }

    private boolean onContainerLongClick(View v) {
        return handleLongClick();
    }

    private void onPreviewClick(View v) {
        openUrl();
    }

    /**
     * Runs after being posted to the image view. The resolved URL is loaded resized to 250 by 250
     * and center-cropped. The view becomes visible only on success and is hidden on error, even
     * though an error drawable is also set.
     */
    private void loadPreviewImage() {

        imageUrl = UrlUtils.resolveUrl(originalUrl, imageUrl);

        if (!imageUrl.isEmpty()) {
            RequestCreator request = ImageLoader.with(previewImage.getContext())
                    .load(imageUrl);
            request.error(DrawableResources.defaultFileIcon);
            request.resize(250, 250);
            request.centerCrop();
            request.into(previewImage, new Callback() {
                @Override
                public void onError(Exception e) {
                    previewImage.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    previewImage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Acts only when previews are off. It hides the card and gives the text view its own bubble,
     * sized to the text view's minimum height.
     */
    private void applyNoPreviewLayout() {
        if (!previewEnabled) {
            previewContainer.setVisibility(View.GONE);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textView.getMinHeight()));
            textView.setBackground(ResourcesCompat.getDrawable(previewContainer.getResources(), DrawableResources.bubble_background, null));
        }
    }

    /**
     * Used when no usable preview exists. It binds the raw text and turns the row back into a
     * plain bubble whose height is fixed at the text view's current height.
     */
    private void showPlainText(String text) {
        super.bindText(text, true);
        progressBar.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textView.getHeight()));
        textView.setBackground(ResourcesCompat.getDrawable(previewContainer.getResources(), DrawableResources.bubble_background, null));
    }

    /**
     * The title is always applied. The description, site name, card visibility, link and image are
     * applied only when previews are enabled.
     */
    private void showPreviewData(PreviewData data) {
        titleView.setText(Html.fromHtml(data.getTitle()));
        if (previewEnabled) {
            descriptionView.setText(Html.fromHtml(data.getDescription()));
            siteNameView.setText(Html.fromHtml(data.getSiteName()));

            previewContainer.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            originalUrl = data.getOriginalUrl();
            imageUrl = data.getImageUrl();

            if (!imageUrl.isEmpty()) {
                loadPreview();
            } else {
                hidePreviewImage();
            }
        }
    }

    /**
     * Each fallback gets a fresh callback, so a callback that recycle cancelled is never reused.
     * The callback keeps the URL so that a failure can show it as plain text.
     */
    private void fallbackToUrlCallback(String url) {
        urlCallback = new UrlPreviewCallback();
        ((UrlPreviewCallback) urlCallback).setUrl(url);
        new PreviewLoader().load(urlCallback, url);
    }

    /**
     * Defers the image load onto the image view's message queue. An empty URL instead hides the
     * image through a Handler bound to the current thread's looper.
     */
    private void loadPreview() {
        Handler handler = new Handler();
        if (!imageUrl.isEmpty()) {
            previewImage.post(this::loadPreviewImage);
        } else {
            handler.post(this::hidePreviewImage);
        }
    }


    @Override
    public void bindText(String text, boolean isHistory) {
        // The isHistory argument is not used, and the superclass always receives true.
        super.bindText(text, true);

        if (!previewEnabled) {
            applyNoPreviewLayout();
        }

        PreviewData data = PreviewCache.getInstance().get(text);
        if (data != null) {
            showPreviewData(data);
        } else {
            if (!TextUtils.isEmpty(text)) {
                try {
                    // Any Throwable from parsing, not only a JSONException, sends the text to the
                    // network fetch.
                    parseUrlMessage(text);
                } catch (Throwable e) {
                    // Not a stored preview payload, load the preview from the url itself
                    fallbackToUrlCallback(text);
                }
                // The text stays visible both after a successful parse and while a fetch is
                // pending.
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives fetch results for one URL. Its cancelled flag lets recycle make a result that
     * arrives after the row was rebound return before it touches any view.
     */
    private class UrlPreviewCallback implements UrlCallback {

        private String url;
        boolean cancelled = false;

        @Override
        public void onPreviewLoaded(PreviewData data, boolean isError) {

            if (cancelled) {
                return;
            }

            // An error, or a result with an empty URL, shows the requested URL as plain text.
            if ((isError) || (data.getUrl().equals(""))) {
                Logger.INSTANCE.warn("AmsConsumerURLViewHolder", ErrorCode.ERR_00000110, "Could not parse malformed JSON nor from history");
                showPlainText(url);
                return;
            }

            if (isValidPreview(data)) {
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }

                imageUrl = data.getImageUrl();
                titleView.setText(Html.fromHtml(data.getTitle()));
                descriptionView.setText(Html.fromHtml(data.getDescription()));
                siteNameView.setText(Html.fromHtml(data.getSiteName()));
                originalMessage = originalUrl = data.getOriginalUrl();

                if (!imageUrl.isEmpty()) {
                    loadPreview();
                } else {
                    hidePreviewImage();
                }
                // Cached under the original URL, so a later bindText whose text is exactly that
                // URL is served from the cache without a fetch.
                PreviewCache.getInstance().put(originalMessage, data);
            } else {
                Logger.INSTANCE.warn("AmsConsumerURLViewHolder", ErrorCode.ERR_00000111, "not null but insufficient to parse");
                showPlainText(url);
            }
        }

        /**
         * Passes when at least two of the four fields are non-empty. Example: with site name and
         * title present and description and image empty, the grade runs 1, 0, 1, 0 and passes.
         * With only the title present it ends at -2 and the preview is rejected.
         */
        private boolean isValidPreview(PreviewData data) {
            int grade = 0;

            // Each present field adds one point, each missing field takes one away
            grade = (data.getSiteName().isEmpty()) ? (grade - 1) : (grade + 1);
            grade = (data.getDescription().isEmpty()) ? (grade - 1) : (grade + 1);
            grade = (data.getTitle().isEmpty()) ? (grade - 1) : (grade + 1);
            grade = (data.getImageUrl().isEmpty()) ? (grade - 1) : (grade + 1);

            return grade >= 0;
        }

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadEnd() {

        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * A key missing under "message_with_url" (the sender leaves out those it has no value for)
     * reads as empty. Text that is not such a document throws.
     */
    private void parseUrlMessage(String text) throws JSONException {
        JSONObject jMetaData = new JSONObject(text).getJSONObject("message_with_url");
        String title = jMetaData.optString("title");
        String description = jMetaData.optString("description");
        imageUrl = jMetaData.optString("image_url");
        //this is the text that has come from the link
        originalMessage = jMetaData.optString("original_message");
        // original_message replaces the raw JSON as the shown text, and original_url_to_parse
        // becomes the address a tap opens.
        originalUrl = jMetaData.optString("original_url_to_parse");

        String siteNameUrl = jMetaData.optString("site_name_url_to_parse");
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
        if (!imageUrl.isEmpty()) loadPreview();
        else hidePreviewImage();

        descriptionView.setText(Html.fromHtml(description));
        titleView.setText(Html.fromHtml(title));
        // The site-name view shows the site_name_url_to_parse value, not a separate site name.
        siteNameView.setText(Html.fromHtml(siteNameUrl));
        super.bindText(originalMessage, true);
    }

    @Override
    public void recycle() {
        super.recycle();
        // A cancelled callback returns early, so a fetch started for the previous message cannot
        // write into this row.
        if (null != urlCallback) ((UrlPreviewCallback) urlCallback).setCancelled(true);
        // The image request of the previous message goes too, and so does its link.
        ImageLoader.with(previewImage.getContext()).cancelRequest(previewImage);
        originalUrl = null;
        previewImage.setImageDrawable(null);
        previewImage.setVisibility(View.GONE);
        // The rest returns the row to its initial full-width, with-preview state, undoing
        // showPlainText or applyNoPreviewLayout, because the next message may have a preview.
        progressBar.setVisibility(View.VISIBLE);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setBackground(ResourcesCompat.getDrawable(previewContainer.getResources(), DrawableResources.bubble_background_with_preview, null));
        previewContainer.setVisibility(View.VISIBLE);
        titleView.setText("");
        descriptionView.setText("");
        siteNameView.setText("");
    }

    /**
     * In selection mode, a tap goes to the selection helper's click listener instead of opening
     * the link. Otherwise the preview's original URL is passed to the file listener, or the shown
     * text when originalUrl is empty, as it is after recycle.
     */
    public void openUrl() {
        if (selectionHelper.isSelectionMode()) {
            setClickAction(selectionHelper.getClickListener(getAdapterPosition(), this, null));
        } else {
            String url = TextUtils.isEmpty(originalUrl) ? textView.getText().toString() : originalUrl;
            selectionHelper.getFileListener().onUrlClicked(url, false, getLinkType());
        }
    }

    @Override
    public void updateContentDescription() {
        Context context = getContext();
        if (null != context) {
            String type = context.getResources().getString(StringResources.consumer_label);
            String sentAt = context.getResources().getString(StringResources.sent_at);
            String link = context.getResources().getString(StringResources.link);
            // The spoken label joins the consumer label, the text, the link word, the send
            // timestamp and the visible time.
            String message = type + ": " + getText() + ", " + link + ", " + sentAt + " " + timestamp + ", " + timeView.getText().toString();
            setAccessibilityLabel(message);
            textView.setContentDescription(getText() + ", " + link + ", " + sentAt + " " + timestamp);
        }
    }

    @Override
    public void applyStyles() {
        ViewStyler.setTextColor(descriptionView, ColorResources.url_description_text);
        ViewStyler.setLinkTextColor(textView, ColorResources.url_message_text);
        ViewStyler.setTextColor(titleView, ColorResources.url_title_text);
        ViewStyler.setStroke(previewContainer, ColorResources.url_preview_border, StyleResources.url_preview_border_width);
        ViewStyler.setBackgroundColor(previewContainer, ColorResources.url_preview_background);
    }
}
