package com.evdedex.infra.preferences

import android.content.Context

/**
 * Holds a unique set of events per brand id and persists them in the [BasePreferences]
 */
open class EventManager : BasePreferences() {

    private var events = HashSet<String>()

    /**
     * Adds an event to the event manager and saves to [BasePreferences]
     *
     * @param event the event
     * @param brandId the brand id
     */
    fun addEvent(event: String, brandId: String) {

        // The brand's persisted events are read, as a copy, before every add, so each brand keeps
        // its own set.
        events = HashSet(loadEvents(buildKey(brandId, "log_service_type_event_manager")) ?: emptySet())
        events.add(event)
        // The whole set is rewritten on every add.
        saveEvents(buildKey(brandId, "log_service_type_event_manager"), events)
    }

    /**
     * Clears all events and removes them from [BasePreferences]
     *
     * @param brandId the brand id
     */
    fun clearEvents(brandId: String) {
        // Clears memory and storage, so the next add starts from an empty set.
        events.clear()
        removeEvents(buildKey(brandId, "log_service_type_event_manager"))
    }

    /**
     * Removes the given events, once sent, and keeps the brand's other events in [BasePreferences]
     *
     * @param brandId the brand id
     * @param sentEvents the events sent
     */
    fun clearEvents(brandId: String, sentEvents: Collection<String>) {
        events = HashSet(loadEvents(buildKey(brandId, "log_service_type_event_manager")) ?: emptySet())
        events.removeAll(sentEvents.toSet())
        saveEvents(buildKey(brandId, "log_service_type_event_manager"), events)
    }

    /**
     * Returns the stored set of events for the brand id
     *
     * @return set of all events
     */
    fun getEvents(brandId: String): Set<String>? {
        return loadEvents(buildKey(brandId, "log_service_type_event_manager"))
    }

    fun initialize(applicationContext: Context) {
        setup(applicationContext)
    }
}
