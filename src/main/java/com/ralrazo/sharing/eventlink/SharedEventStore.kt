/*
 * Declares storage for shared events, which are looked up and removed by event id; byEvent returns
 * null when none matches.
 */
package com.ralrazo.sharing.eventlink

interface SharedEventStore {
    fun put(shared: SharedEvent)
    fun byEvent(eventId: String): SharedEvent?
    fun remove(eventId: String)
    fun all(): List<SharedEvent>
}
