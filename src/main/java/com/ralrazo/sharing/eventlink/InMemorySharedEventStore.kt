/*
 * Holds shared events by event id; the LinkedHashMap makes all list them in insertion order.
 */
package com.ralrazo.sharing.eventlink

/** In-memory shared-event store, keyed by event id. */
class InMemorySharedEventStore : SharedEventStore {
    private val events = LinkedHashMap<String, SharedEvent>()
    override fun all(): List<SharedEvent> = events.values.toList()
    override fun byEvent(eventId: String): SharedEvent? = events[eventId]
    override fun put(shared: SharedEvent) {
        // Re-putting an existing id replaces the event but keeps its position in that order.
        events[shared.eventId] = shared
    }
    override fun remove(eventId: String) {
        events.remove(eventId)
    }
}
