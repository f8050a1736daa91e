/*
 * Stores all received events as one JSON map from rid to event under a single sealed-store key.
 * Each read decodes the whole map. put and remove rebuild the map and write it back inside the
 * lock, and an empty map deletes the key.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.SyncLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Persists received events, keyed by rid, in the sealed store. */
class SealedReceivedEventStore(private val sealed: SealedStore) : ReceivedEventStore {
    private val lock = SyncLock()

    override fun all(): List<ReceivedEvent> = read().values.toList()

    override fun byRid(rid: String): ReceivedEvent? = read()[rid]

    override fun put(received: ReceivedEvent) =
        lock.withLock {
            // An event with the same rid replaces the earlier one.
            write(read() + (received.rid to received))
        }

    override fun remove(rid: String) =
        lock.withLock {
            write(read() - rid)
        }

    private fun read(): Map<String, ReceivedEvent> {
        val bytes = sealed.get(DOCUMENT) ?: return emptyMap()
        // An unreadable document yields an empty map, so the next put writes only the new event.
        return runCatching { json.decodeFromString(codec, bytes.decodeToString()) }.getOrDefault(emptyMap())
    }

    private fun write(events: Map<String, ReceivedEvent>) {
        // Removing the last event deletes the key rather than storing an empty map.
        if (events.isEmpty()) {
            sealed.remove(DOCUMENT)
        } else {
            sealed.put(DOCUMENT, json.encodeToString(codec, events).encodeToByteArray())
        }
    }

    private companion object {
        const val DOCUMENT = "received-events"
        val codec: KSerializer<Map<String, ReceivedEvent>> = MapSerializer(String.serializer(), ReceivedEvent.serializer())
        val json =
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = false
                explicitNulls = false
            }
    }
}
