/*
 * Declares what a parent fragment offers its feedback and image child fragments: saving a rating,
 * toggling chat and the panel, showing agent presence and info, and sliding out, hiding or
 * submitting feedback. Both FeedbackFragment and ImageFragment cast their parent to this type and
 * use the nested no-op class when the parent does not implement it.
 */
package com.evdedex.infra.messaging_ui.fragment;

public interface FeedbackCallbacks {
    void saveRating(String id, int value);

    void setAgentPresence(boolean isTyping, String imageUrl);

    void setPanelEnabled(boolean enabled);

    void setChatEnabled(boolean enabled);

    void showAgentInfo(boolean agentJoined, String imageUrl);

    void onFeedbackDismissed();

    /**
     * Slides out the feedback screen.
     */
    void slideOutFeedback();

    void hideFeedback();

    /**
     * Send the user selection
     *
     * @param numOfStars - the number of stars the user selected, -1 when skipped
     * @param yesNoValue - 1 - yes, 0 - no , -1 none selected or skipped
     */
    void submitFeedback(int numOfStars, int yesNoValue);

    /**
     * Every method has an empty body, so a child whose parent lacks the interface can still call
     * any callback without null checks; such calls have no effect.
     */
    class NoOpFeedbackCallbacks implements FeedbackCallbacks {

        @Override
        public void saveRating(String id, int value) {

        }

        @Override
        public void setAgentPresence(boolean isTyping, String imageUrl) {

        }

        @Override
        public void setPanelEnabled(boolean enabled) {

        }

        @Override
        public void setChatEnabled(boolean enabled) {

        }

        @Override
        public void showAgentInfo(boolean agentJoined, String imageUrl) {

        }

        @Override
        public void onFeedbackDismissed() {

        }

        @Override
        public void slideOutFeedback() {

        }

        @Override
        public void hideFeedback() {

        }

        @Override
        public void submitFeedback(int numOfStars, int yesNoValue) {

        }
    }
}
