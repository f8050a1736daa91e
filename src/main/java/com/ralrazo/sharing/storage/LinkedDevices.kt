package com.ralrazo.sharing.storage

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Codec for a calendar's linked-devices notes: per-device metadata keyed
 * by device id, on the platform's generic preference store. A missing or
 * corrupt blob decodes to empty.
 */
object LinkedDevices {
    /**
     * Because LinkedDeviceNote gives every field a default, rows missing fields still decode. For
     * example, {"d1":{}} gives d1 a note with a null link time, no unlocks and a null installId.
     */
    private val codec: KSerializer<Map<String, LinkedDeviceNote>> =
        MapSerializer(String.serializer(), LinkedDeviceNote.serializer())

    // ignoreUnknownKeys: blobs carrying fields this build doesn't know
    // still decode.
    private val json = Json { ignoreUnknownKeys = true }

    /** Encodes [notes] as the storage blob. */
    fun encode(notes: Map<String, LinkedDeviceNote>): String = json.encodeToString(codec, notes)

    /** Decodes the linked-device notes, defaulting to empty. */
    fun decode(stored: String?): Map<String, LinkedDeviceNote> =
        stored?.let { blob ->
            runCatching { json.decodeFromString(codec, blob) }.getOrNull()
        }.orEmpty()
}
