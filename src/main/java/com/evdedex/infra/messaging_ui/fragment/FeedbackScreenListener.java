package com.evdedex.infra.messaging_ui.fragment;

/**
 * FeedbackFragment implements this; both methods post the same slide-out message.
 */
public interface FeedbackScreenListener {
    /**
     * Run slide out off screen animation on the feedback screen
     */
    void closeFeedback();

    /**
     * skipFeedback - skip screen.
     */
    void skipFeedback();

}
