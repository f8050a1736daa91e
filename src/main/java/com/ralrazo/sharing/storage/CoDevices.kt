package com.ralrazo.sharing.storage

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Codec for the calendar's co-devices roster: the device ids stored as a
 * sorted id list on the platform's generic preference store, so every
 * device lists the same roster order.
 */
object CoDevices {
    /**
     * A plain string-list serializer, so the stored blob is an ordinary JSON array such as
     * ["a","b"].
     */
    private val codec: KSerializer<List<String>> = ListSerializer(String.serializer())

    /** Encodes an id set as the sorted id list. */
    fun encode(ids: Set<String>): String = Json.encodeToString(codec, ids.sorted())

    /** Decodes the roster, defaulting to empty for a missing or corrupt blob. */
    fun decode(stored: String?): Set<String> {
        // A null blob and one that fails to parse both give an empty roster; the parse error is
        // dropped.
        val ids = stored?.let { blob ->
            runCatching { Json.decodeFromString(codec, blob) }.getOrNull()
        }.orEmpty()
        // Repeated ids in a stored list collapse here.
        return ids.toSet()
    }
}
