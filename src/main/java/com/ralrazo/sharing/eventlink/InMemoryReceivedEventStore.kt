/*
 * Holds received events in a map keyed by rid, for lookup, listing and removal.
 */
package com.ralrazo.sharing.eventlink

/** In-memory received-event store, keyed by rid. */
class InMemoryReceivedEventStore : ReceivedEventStore {
    private val events = mutableMapOf<String, ReceivedEvent>()
    override fun all(): List<ReceivedEvent> = events.values.toList()
    override fun byRid(rid: String): ReceivedEvent? = events[rid]
    override fun put(received: ReceivedEvent) {
        // A second put with the same rid replaces the earlier event.
        events[received.rid] = received
    }
    override fun remove(rid: String) {
        events.remove(rid)
    }
}
