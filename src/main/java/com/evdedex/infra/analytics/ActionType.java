package com.evdedex.infra.analytics;

/**
 * Listed here all available events that @AnalyticsService can report to loggos.
 */
public enum
ActionType {
    /**
     * Each string is the action name returned by AnalyticsEvent.getActionName. Changing a string
     * changes what is reported; renaming a constant does not.
     */
    REQUEST_CONVERSATION("action_request_conversation"),
    START_NEW_CONVERSATION("action_new_conversation_started"),
    SHOW_PROACTIVE_MESSAGE_IN_CONVERSATION("action_show_proactive_conversation_message"),
    CLICK_STRUCTURED_CONTENT("action_click_sc"),
    LOAD_SC_IMAGE_FAILED("action_load_sc_img_failed");

    private final String value;

    /**
     * Get the String value.
     *
     * @return The String value.
     */
    public final String getValue() {
        return this.value;
    }

    ActionType(String value) {
        this.value = value;
    }
}
