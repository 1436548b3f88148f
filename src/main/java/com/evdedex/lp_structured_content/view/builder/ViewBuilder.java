/*
 * Base builder that turns the element tree into views through each element's render, which calls
 * the visit method for its kind. Every visit method here does nothing, so a subclass overrides
 * only the kinds it builds. It keeps the context, options and two listeners for subclasses to use,
 * and builds up one accessibility description across all built elements. Clicks on elements go to
 * actionListener through dispatchClick, while quick-reply clicks use quickRepliesListener. The
 * helpers apply text styles, turn spacing into pixels and wire up clicks.
 */
package com.evdedex.lp_structured_content.view.builder;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evdedex.lp_structured_content.model.content.Action;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.BaseElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ImageElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.MapElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.TextElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.CarouselElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.LayoutElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.QuickRepliesModel;
import com.evdedex.lp_structured_content.view.ActionCallback;
import com.evdedex.lp_structured_content.view.ContentOptions;

import java.util.List;

/**
 * Builds views from elements: each element's render calls the visit method of its kind; a
 * builder skips the kinds it does not build. Clicks on elements go to the action listener.
 */
public abstract class ViewBuilder {
    /**
     * Told the share of the screen's width that the built content takes.
     */
    public interface ScaleCallback {
        void setScale(float scale);
    }

    protected final Context context;
    protected final ContentOptions options;
    protected final ActionListener actionListener;
    protected final ActionCallback quickRepliesListener;
    /**
     * Not final: subclasses such as QuickReplyButton assign it after the constructor.
     */
    protected ScaleCallback scaleCallback;
    /** The descriptions of the elements built so far, for the content's accessibility text. */
    protected final StringBuilder contentDescription = new StringBuilder();

    protected ViewBuilder(Context context, ContentOptions options, ActionListener actionListener,
                          ActionCallback quickRepliesListener) {
        this.context = context;
        this.options = options;
        this.actionListener = actionListener;
        this.quickRepliesListener = quickRepliesListener;
    }

    /**
     * Left empty so that an element kind a builder does not handle is skipped.
     */
    public void visitCarousel(CarouselElement element) {
    }

    public void visitImage(ImageElement element) {
    }

    public void visitMap(MapElement element) {
    }

    public void visitLayout(LayoutElement element) {
    }

    public void visitQuickReplies(QuickRepliesModel element) {
    }

    public void visitText(TextElement element) {
    }

    public void visitButton(ButtonElement element) {
    }

    /**
     * Applies the style's text colour, bold and italic; outside buttons (whose background the
     * builder colours itself) also its background colour, on a GradientDrawable background.
     */
    protected void applyTextStyle(TextView view, BaseElement style, boolean forButton) {
        if (style.getColor() != null) {
            view.setTextColor(style.getColor());
        }
        // Bold sets 1 and italic sets 2, so both together give 3, which is BOLD_ITALIC.
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        // Typeface.NORMAL is 0. Skipping it keeps a typeface style already on the view when the
        // element asks for neither bold nor italic.
        if (typefaceStyle != Typeface.NORMAL) {
            view.setTypeface(view.getTypeface(), typefaceStyle);
        }
        // Only a GradientDrawable background is recoloured. Any other background, or none, leaves
        // the style's background colour unused.
        if (!forButton && style.getBackgroundColor() != null && view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground()).setColor(style.getBackgroundColor());
        }
    }

    /**
     * Joins the non-empty parts with spaces, adds the result to the content's description and
     * returns it.
     */
    protected String buildContentDescription(View view, String prefix, String title, String content) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{prefix, title, content}) {
            if (part != null && !part.isEmpty()) {
                // A space goes in only between parts, so empty or null parts leave no gaps.
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        // When the total is "Image" and the new text is "Button Pay", the total becomes "Image,
        // Button Pay". Empty text adds neither a comma nor text.
        contentDescription.append(contentDescription.length() > 0 && text.length() > 0 ? ", " : "").append(text);
        return text.toString();
    }

    /**
     * The space between carousel pages in pixels, from dp.
     */
    protected int computePageMargin(Context context, int spacing) {
        // The cast truncates, so 8 dp at density 2.0 gives 16 px and 3 dp at 1.5 gives 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics());
    }

    protected void dispatchClick(List<Action> actions, QuickReplyElement element) {
        // With no action listener the click is dropped.
        if (actionListener != null) {
            actionListener.onActionClick(actions, element.getMetadata());
        }
    }

    /**
     * A click on the element's view dispatches its actions, when it has a click.
     */
    protected void applyElementLayout(QuickReplyElement element, View view) {
        if (element.getActions() != null) {
            // An empty actions list still wires the listener, because only null skips it.
            view.setOnClickListener(clicked -> dispatchClick(element.getActions(), element));
        }
    }
}
