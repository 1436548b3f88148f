/*
 * Holds one analytics event: a name that may be an LpfCommand, an ActionType or any other object,
 * plus its properties. From these it derives the action string and an error message.
 */
package com.evdedex.infra.analytics;

public final class AnalyticsEvent {

    private final Object eventName;
    private final EventProperty[] eventProperties;
    private String errorMessage;

    public AnalyticsEvent(Object eventName, EventProperty... eventProperty) {
        this.eventName = eventName;
        eventProperties = eventProperty;
        errorMessage = "";
    }

    public final Object getEventName() {
        return eventName;
    }

    /**
     * Only the two enum kinds map to their string value. Any other name, null included, gives an
     * empty string.
     */
    public final String getActionName() {
        if (eventName instanceof LpfCommand) {
            return ((LpfCommand) eventName).getValue();
        } else if (eventName instanceof ActionType) {
            return ((ActionType) eventName).getValue();
        }
        return "";
    }

    public final EventProperty[] getEventProperties() {
        return eventProperties;
    }

    public final String getErrorMessage() {
        // Scans every property. If several are named error with non-empty text, the last one wins.
        // The result is kept in errorMessage, which starts empty, so with no match it returns an
        // empty string.
        for (EventProperty eventProperty : eventProperties) {
            if ("error".equals(eventProperty.getName()) && (eventProperty.getValue() instanceof String) && (((String) eventProperty.getValue()).length() > 0)) {
                errorMessage = (String) eventProperty.getValue();
            }
        }
        return errorMessage;
    }
}
