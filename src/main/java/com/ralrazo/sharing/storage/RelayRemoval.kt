/*
 * Stores a relay removal as JSON text and reads it back.
 */
package com.ralrazo.sharing.storage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Codec for [SharingPreferences.relayRemoval]: when the relay removed this device, when a rejoin
 * was asked for, and whether the user has seen the notice.
 */
@Serializable
data class RelayRemoval(
    val removedAtMillis: Long,
    val rejoinRequestedAtMillis: Long? = null,
    val noticeSeen: Boolean = false,
) {
    companion object {
        /**
         * Unknown keys are ignored, so stored text holding fields this class lacks still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * kotlinx.serialization leaves out properties that are still at their default by default,
         * so an unrequested, unseen removal is stored as just its timestamp, and decode puts the
         * defaults back.
         */
        fun encode(removal: RelayRemoval): String = json.encodeToString(serializer(), removal)

        /** A missing or unreadable value decodes to null, as if no removal were recorded. */
        fun decode(stored: String?): RelayRemoval? =
            stored?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
    }
}
