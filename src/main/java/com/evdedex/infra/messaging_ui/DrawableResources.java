/*
 * Each field is an R.drawable id. ColorResources has a field with the same name,
 * avatarPlaceholder, but it holds a colour id instead.
 */
package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Drawables of the conversation screen (resource ids).
 */
public final class DrawableResources {
    public static final int avatarPlaceholder = R.drawable.lp_avatar_placeholder;
    /** File bubbles: a document's type icon, loading, failure, placeholders. */
    public static final int pdfIcon = R.drawable.lp_file_pdf;
    public static final int docxIcon = R.drawable.lp_file_docx;
    public static final int pptxIcon = R.drawable.lp_file_pptx;
    public static final int xlsxIcon = R.drawable.lp_file_xlsx;
    public static final int defaultFileIcon = R.drawable.lp_file_generic;
    public static final int ic_file_error = R.drawable.lp_file_error;
    public static final int fileLoading = R.drawable.lp_file_loading;
    public static final int filePlaceholder = R.drawable.lp_file_placeholder;
    public static final int imagePlaceholder = R.drawable.lp_image_placeholder;

    /**
     * The star pair and the two bubble backgrounds are ids like the rest, resolved to drawables
     * from resources where they are used.
     */
    public static final int STAR_SELECTED = R.drawable.lp_star_selected;
    public static final int STAR_UNSELECTED = R.drawable.lp_star_unselected;
    public static final int bubble_background = R.drawable.lp_url_bubble;
    public static final int bubble_background_with_preview = R.drawable.lp_url_bubble_with_preview;

    private DrawableResources() {
    }
}
