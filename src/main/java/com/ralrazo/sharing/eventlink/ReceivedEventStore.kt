package com.ralrazo.sharing.eventlink

/**
 * Every event we've been invited to.
 */
interface ReceivedEventStore {
    /** Looks up a received event by its rid. */
    fun byRid(rid: String): ReceivedEvent?
    fun put(received: ReceivedEvent)
    fun remove(rid: String)

    fun all(): List<ReceivedEvent>
}
