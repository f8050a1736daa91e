package com.ralrazo.sharing.storage

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Codec for [SharingPreferences.memberLastSeen]: a JSON map of member user id
 * to the time that member was last seen.
 *
 * A missing or unreadable value decodes to an empty map.
 */
object MemberLastSeen {
    private val codec = MapSerializer(String.serializer(), Long.serializer())

    fun encode(seen: Map<String, Long>): String = Json.encodeToString(codec, seen)

    /**
     * Any decode failure, such as malformed JSON or a value that is not a string-to-number map, is
     * swallowed here, so callers never see an exception.
     */
    fun decode(stored: String?): Map<String, Long> =
        stored?.let { runCatching { Json.decodeFromString(codec, it) }.getOrNull() } ?: emptyMap()
}
