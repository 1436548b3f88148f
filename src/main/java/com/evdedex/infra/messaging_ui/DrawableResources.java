package com.evdedex.infra.messaging_ui;

import com.evdedex.infra.R;

/**
 * Drawables of the conversation screen (resource ids).
 */
public final class DrawableResources {
    public static final int avatarPlaceholder = R.drawable.lp_avatar_placeholder;
    /** File bubbles: a document's type icon (both holders' names), loading, failure, placeholders. */
    public static final int ic_pdf = R.drawable.lp_file_pdf;
    public static final int ic_docx = R.drawable.lp_file_docx;
    public static final int ic_pptx = R.drawable.lp_file_pptx;
    public static final int ic_xlsx = R.drawable.lp_file_xlsx;
    public static final int ic_file = R.drawable.lp_file_generic;
    public static final int pdfIcon = ic_pdf;
    public static final int docxIcon = ic_docx;
    public static final int pptxIcon = ic_pptx;
    public static final int xlsxIcon = ic_xlsx;
    public static final int defaultFileIcon = ic_file;
    public static final int ic_file_error = R.drawable.lp_file_error;
    public static final int fileLoading = R.drawable.lp_file_loading;
    public static final int filePlaceholder = R.drawable.lp_file_placeholder;
    public static final int ic_image_placeholder = R.drawable.lp_image_placeholder;
    public static final int imagePlaceholder = ic_image_placeholder;

    public static final int STAR_SELECTED = R.drawable.lp_star_selected;
    public static final int STAR_UNSELECTED = R.drawable.lp_star_unselected;
    public static final int DEFAULT_AVATAR = R.drawable.lp_avatar_placeholder;
    public static final int bubble_background = R.drawable.lp_url_bubble;
    public static final int bubble_background_with_preview = R.drawable.lp_url_bubble_with_preview;

    private DrawableResources() {
    }
}
