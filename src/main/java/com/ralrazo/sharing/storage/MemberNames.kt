package com.ralrazo.sharing.storage

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Codec for [SharingPreferences.memberNames]: a JSON map of member user id
 * to name.
 *
 * A missing or unreadable value decodes to an empty map.
 */
object MemberNames {
    private val codec = MapSerializer(String.serializer(), String.serializer())

    fun encode(names: Map<String, String>): String = Json.encodeToString(codec, names)

    /**
     * Malformed JSON or a non-string value gives an empty map rather than an error, so a bad
     * stored value quietly loses every name.
     */
    fun decode(stored: String?): Map<String, String> =
        stored?.let { runCatching { Json.decodeFromString(codec, it) }.getOrNull() }
            ?: emptyMap()
}
