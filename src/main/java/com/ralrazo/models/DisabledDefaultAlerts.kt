/*
 * Turns the set of switched-off default alert ids into stored text and back.
 */
package com.ralrazo.models

import kotlinx.serialization.json.Json

/**
 * Text form of the ids of the default alerts a series has switched off: a JSON array of the ids in
 * sorted order, so the empty set is "[]" and survives the trip.
 */
object DisabledDefaultAlerts {

    /**
     * The ids are sorted first, so equal sets always give identical text whatever their iteration
     * order.
     */
    fun encode(ids: Set<String>): String = Json.encodeToString(ids.sorted())

    /** The ids [text] holds; null when it is null, blank or not such an array. */
    fun decode(text: String?): Set<String>? {
        // A missing or blank value means nothing was stored, which reads as null rather than as an
        // empty set.
        if (text.isNullOrBlank()) return null
        // Unreadable text gives null instead of throwing, unlike AlertDevices.decode.
        return runCatching { Json.decodeFromString<List<String>>(text).toSet() }.getOrNull()
    }
}
