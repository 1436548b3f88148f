/*
 * Immutable name and value pair attached to analytics events. Equality is value-based, so two
 * properties with equal name and value compare and hash alike.
 */
package com.evdedex.infra.analytics;

import java.util.Objects;

public final class EventProperty {

    private final String name;
    private final Object value;

    public EventProperty(String propertyName, Object propertyValue) {
        name = propertyName;
        value = propertyValue;
    }

    public final String getName() {
        return name;
    }

    public final Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Check for reference equality.
        if (this == other) {
            return true;
        }
        if (other instanceof EventProperty) {
            EventProperty otherEvent = (EventProperty) other;
            // Objects.equals treats two null names, or two null values, as equal.
            return Objects.equals(name, otherEvent.name) && Objects.equals(value, otherEvent.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Example: a name hash of 5 and a value hash of 7 give 5 * 31 + 7 = 162. A null part
        // counts as 0, matching equals.
        int hash = (name != null ? name.hashCode() : 0) * 31;
        return hash + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "EventProperty(propertyName=" + name + ", propertyValue=" + value + ")";
    }
}
