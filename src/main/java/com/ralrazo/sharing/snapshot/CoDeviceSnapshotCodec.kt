/*
 * Turns a CoDeviceSnapshot into UTF-8 JSON bytes and back through one shared Json configuration.
 */
package com.ralrazo.sharing.snapshot

import kotlinx.serialization.json.Json

/**
 * Pure `@Serializable` JSON codec for [CoDeviceSnapshot]. No Android imports.
 */
object CoDeviceSnapshotCodec {
    private val json = Json {
        // Decoding skips JSON keys that CoDeviceSnapshot does not declare instead of throwing.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    fun encode(snapshot: CoDeviceSnapshot): ByteArray =
        json.encodeToString(CoDeviceSnapshot.serializer(), snapshot).encodeToByteArray()

    fun decode(bytes: ByteArray): CoDeviceSnapshot =
        json.decodeFromString(CoDeviceSnapshot.serializer(), bytes.decodeToString())
}
