/*
 * Stores the map of retired relay slots as JSON text and reads it back.
 */
package com.ralrazo.sharing.storage

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Codec for [SharingPreferences.retiredRelaySlots]: a JSON map of relay slot id to the time the
 * slot was retired.
 *
 * A missing or unreadable value decodes to an empty map.
 */
object RetiredSlots {
    /**
     * Both keys and values use the built-in serializers, so the text is a plain JSON object of
     * slot id to number.
     */
    private val codec = MapSerializer(String.serializer(), Long.serializer())

    fun encode(slots: Map<String, Long>): String = Json.encodeToString(codec, slots)

    /**
     * A null value and unreadable text both give an empty map, so callers cannot tell a corrupt
     * value from no retired slots.
     */
    fun decode(stored: String?): Map<String, Long> =
        stored?.let { runCatching { Json.decodeFromString(codec, it) }.getOrNull() } ?: emptyMap()
}
