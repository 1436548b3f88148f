/*
 * An immutable value for one slot: id, title, description, image and its start and end in epoch
 * seconds, compared field by field.
 */
package com.evdedex.lpappointmentscheduler.model;

import java.util.Objects;

/**
 * One appointment slot of the list: times are epoch seconds, an end of 0 or less means no end.
 */
public final class AppointmentItem {
    private final String id;
    private final String title;
    private final String description;
    private final long startTime;
    private final long endTime;
    private final String image;

    public AppointmentItem(String id, String title, String description, long startTime, long endTime, String image) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getImage() {
        return image;
    }

    /**
     * Two items are equal only when all six fields match, so the same id with another time is a
     * different item; a null description or image equals only null.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AppointmentItem)) {
            return false;
        }
        AppointmentItem item = (AppointmentItem) other;
        return startTime == item.startTime && endTime == item.endTime && Objects.equals(id, item.id)
                && Objects.equals(title, item.title) && Objects.equals(description, item.description)
                && Objects.equals(image, item.image);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal items hash alike in sets and maps.
        return Objects.hash(id, title, description, startTime, endTime, image);
    }

    @Override
    public String toString() {
        // Leaves out description and image.
        return "AppointmentItem(id=" + id + ", title=" + title + ", startTime=" + startTime + ", endTime=" + endTime + ")";
    }
}
