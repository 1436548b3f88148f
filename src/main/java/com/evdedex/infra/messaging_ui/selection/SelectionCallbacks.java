package com.evdedex.infra.messaging_ui.selection;

/**
 * Selection state callbacks to external class
 */
public interface SelectionCallbacks {
    /**
     * Trigger when selection has started
     */
    void onSelectionStarted();

    /**
     * Trigger when selection has ended
     */
    void onSelectionEnded();
}
