/*
 * Builds up to three horizontal rows of quick reply buttons from a QuickRepliesModel and adds them
 * to a layout inside this scroll view, then keeps the button that has accessibility focus visible
 * inside its row. setQuickReplies must run first: it looks up the horizontal scroller that each
 * row's delegate later scrolls, and it gives each row its own delegate. All row delegates are
 * inner instances that share the focus fields below. So the way focus leaves one row decides how
 * the next row is scrolled and which of its buttons is told it has focus.
 */
package com.evdedex.lp_structured_content.ui.quickreplies;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdedex.lp_structured_content.ContentDimenIds;
import com.evdedex.lp_structured_content.LayoutIds;
import com.evdedex.lp_structured_content.StringIds;
import com.evdedex.lp_structured_content.logging.LogSink;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.QuickRepliesModel;
import com.evdedex.lp_structured_content.view.ActionCallback;
import com.evdedex.lp_structured_content.view.ContentOptions;
import com.evdedex.lp_structured_content.view.builder.ActionListener;
import com.evdedex.lp_structured_content.view.builder.NoOpActionListener;
import com.evdedex.lp_structured_content.view.builder.QuickReplyButton;

/**
 * A scrolling container that lays out quick reply buttons in rows.
 */
public class QuickRepliesControl extends ScrollView {

    /**
     * Row whose button last got hover or swipe focus; a swipe focus in a different row is treated
     * as moving between rows.
     */
    private ViewGroup lastGroup;
    /**
     * Button under touch exploration, set on hover enter and cleared on hover exit; while it is
     * non-null, swipe focus events cause no scrolling.
     */
    private View focusedView;
    /**
     * Set when focus was cleared from the first button of a row with more than one button; this
     * and atRowEnd are never both true.
     */
    private boolean atRowStart;
    private boolean atRowEnd;
    /**
     * Horizontal scroller found in setQuickReplies; every row delegate scrolls it, so it must be
     * set before any accessibility event arrives.
     */
    private HorizontalScrollView scrollView;
    private ActionListener listener = new NoOpActionListener();

    public QuickRepliesControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuickReplies(QuickRepliesModel quickRepliesModel, int leftPadding, ContentOptions contentOptions,
                                  ActionCallback actionCallback) {

        this.setContentDescription(getContext().getResources().getString(StringIds.quickRepliesDescription));

        double buttonsPerRow = quickRepliesModel.getButtonsPerRow();
        double itemCount = quickRepliesModel.getElements().size();

        // Divides as doubles so a remainder rounds up: 7 elements at 3 per row give ceil(2.33) = 3
        // rows, not 2; with no elements the result is 0 and no row is built.
        int numberOfRows = (int) Math.ceil(itemCount / buttonsPerRow);
        int rowSpacing = (int) getResources().getDimension(ContentDimenIds.rowSpacing); // padding between rows

        // Elements beyond three rows' worth are not dropped: 10 elements at 3 per row give 4 rows,
        // capped to 3, and the last row takes the remaining 4.
        numberOfRows = Math.min(numberOfRows, 3); // show at most three rows

        LogSink.Logger.debug("QuickRepliesControl: QUICK_REPLIES", "numberOfRows = " + numberOfRows);

        scrollView = findViewById(LayoutIds.quickRepliesScroll);

        LinearLayout quickRepliesLayout = findViewById(LayoutIds.quickRepliesLayout);
        // Only the outer container gets the left padding; the rows inside it have none.
        quickRepliesLayout.setPadding(leftPadding, 0, 0, 0);

        int totalButtons = 0;
        for (int i = 0; i < numberOfRows; i++) {
            LinearLayout lineLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, rowSpacing); // padding between rows
            lineLayout.setLayoutParams(rowParams);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row gets its own delegate, but all of them read and write the same outer focus
            // fields.
            lineLayout.setAccessibilityDelegate(new ScrollAccessibilityDelegate());

            // the last row takes all remaining elements
            int numberOfElements = (i == (numberOfRows - 1)) ? quickRepliesModel.getElements().size() : quickRepliesModel.getButtonsPerRow();

            int rowNumber = i+1;
            LogSink.Logger.debug("QuickRepliesControl: QUICK_REPLIES", "Adding buttons to row " + rowNumber);

            // totalButtons is the index into the whole element list and carries over between rows,
            // so each row continues where the previous row stopped.
            for (int j = 0; j < numberOfElements; j++, totalButtons++) {
                // The button is told its 1-based position and the full element count, not its
                // place within the row.
                QuickReplyButton button = new QuickReplyButton(getContext(), lineLayout, contentOptions, actionCallback, totalButtons + 1, quickRepliesModel.getElements().size(), listener, null);
                QuickReplyElement element = quickRepliesModel.getElements().get(totalButtons);

                element.render(button);

                // The cast only feeds the debug log; for other element kinds the
                // ClassCastException is caught and logged, and the button rendered above is still
                // added.
                try {
                    ButtonElement buttonElement = (ButtonElement)element;
                    LogSink.Logger.debug("QuickRepliesControl: QUICK_REPLIES", "Adding button: '" + buttonElement.getLabel() + "'");
                } catch (Exception e) {
                    LogSink.Logger.error("QuickRepliesControl: QUICK_REPLIES", "setQuickRepliesElement: element is not ButtonElement. Cannot log: " + e);
                }

                lineLayout.addView(button.getView());

                // Ends at the final element: the last row's loop bound is the whole element count,
                // so this check stops it. The row is added here because the return skips the
                // addView below. With 7 elements at 3 per row, the last row starts at index 6 and
                // returns after one button.
                if (totalButtons + 1 == quickRepliesModel.getElements().size()) {
                    quickRepliesLayout.addView(lineLayout);
                    return;
                }
            }
            // Reached for rows that end before the final element.
            quickRepliesLayout.addView(lineLayout);
        }
    }


    /**
     * Runs whenever a button in its row asks to send an accessibility event, and may scroll the
     * horizontal scroller before the event goes up.
     */
    private class ScrollAccessibilityDelegate extends AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            // scrolls the horizontal row so that the accessibility-focused button stays visible
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            // When focus leaves a button, records whether it was the first or the last button of a
            // multi-button row; a middle button or a single-button row clears both flags.
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                LinearLayout row = (LinearLayout) host;
                if (row.getChildAt(0) == child && row.getChildCount() > 1) {
                    atRowStart = true;
                    atRowEnd = false;
                } else if (row.getChildAt(row.getChildCount() - 1) == child && row.getChildCount() > 1) {
                    atRowEnd = true;
                    atRowStart = false;
                } else {
                    atRowEnd = false;
                    atRowStart = false;
                }
            }

            // Touch exploration sets the focused button and the current row, so the swipe handling
            // below is skipped until hover exit.
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                focusedView = child;
                lastGroup = host;
            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT) {
                focusedView = null;
            } else if (focusedView == null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                // Swipe into a new row: if focus left the previous row at its end, jump to the
                // start and focus the first button. If it left at the start and this row's last
                // button reaches past the screen width, scroll near the end and focus the last
                // button. Otherwise nothing scrolls.
                if (lastGroup != host) {
                    lastGroup = host;
                    if (atRowEnd) {
                        // The negative x is clamped by the horizontal scroller to its start
                        // position.
                        scrollView.scrollTo(-lastGroup.getWidth(), 0);
                        View firstChild = lastGroup.getChildAt(0);
                        firstChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    } else if (atRowStart && lastGroup.getChildAt(lastGroup.getChildCount() - 1).getRight() > width) {
                        // Width is the full display width, not this view's; a 2000-pixel row on a
                        // 1080-pixel screen scrolls to 2000 - 540 = 1460.
                        scrollView.scrollTo(lastGroup.getWidth() - width / 2, 0);
                        View lastChild = lastGroup.getChildAt(lastGroup.getChildCount() - 1);
                        lastChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                } else {
                    if (host.getChildAt(0) != child) {
                        // Puts the button's center at one third of the screen: left 900 and width
                        // 200 on a 1080 screen give 900 - 360 + 100 = 640, so the center at 1000
                        // appears at 360. The first button of a row never scrolls it.
                        int scrollTarget = child.getLeft() - width / 3 + child.getWidth() / 2;
                        scrollView.scrollTo(scrollTarget, 0);
                    }
                }
            }
            // The event is passed on after any scrolling, so the focus is still announced.
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
