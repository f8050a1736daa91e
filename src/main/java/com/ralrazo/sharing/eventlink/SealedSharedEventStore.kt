/*
 * Stores the local user's shared events as one JSON map from event id to event under a single
 * sealed-store key. Lookups decode the full map on each call. put and remove copy the map, change
 * it and write it back inside the lock, deleting the key once the map is empty.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.SyncLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Persists events the local user shared, keyed by event id, in the sealed store. */
class SealedSharedEventStore(private val sealed: SealedStore) : SharedEventStore {
    private val lock = SyncLock()

    override fun all(): List<SharedEvent> = read().values.toList()

    override fun byEvent(eventId: String): SharedEvent? = read()[eventId]

    override fun put(shared: SharedEvent) =
        lock.withLock {
            // Sharing the same event id again overwrites the earlier entry.
            write(read() + (shared.eventId to shared))
        }

    override fun remove(eventId: String) =
        lock.withLock {
            write(read() - eventId)
        }

    private fun read(): Map<String, SharedEvent> {
        val bytes = sealed.get(DOCUMENT) ?: return emptyMap()
        // Decode failures return an empty map, and a following put then replaces the stored
        // document with a single entry.
        return runCatching { json.decodeFromString(codec, bytes.decodeToString()) }.getOrDefault(emptyMap())
    }

    private fun write(events: Map<String, SharedEvent>) {
        if (events.isEmpty()) {
            sealed.remove(DOCUMENT)
        } else {
            sealed.put(DOCUMENT, json.encodeToString(codec, events).encodeToByteArray())
        }
    }

    private companion object {
        const val DOCUMENT = "shared-events"
        val codec: KSerializer<Map<String, SharedEvent>> = MapSerializer(String.serializer(), SharedEvent.serializer())
        val json =
            Json {
                ignoreUnknownKeys = true
                // Default-valued and null fields are left out of the written JSON.
                encodeDefaults = false
                explicitNulls = false
            }
    }
}
