package com.ralrazo.sharing.storage

import kotlinx.serialization.Serializable

/**
 * A plaintext note on one of the calendar's own linked devices:
 * [linkedAtMillis] is when this device was linked, null when unknown.
 *
 * [unlocks] are this device's recent unlock times.
 *
 * [installId] is the writing app instance; null in rows that don't
 * carry it.
 */
@Serializable
data class LinkedDeviceNote(
    val linkedAtMillis: Long? = null,
    val unlocks: List<Long> = emptyList(),
    val installId: String? = null,
) {
    /**
     * Nothing in this class trims unlocks to this count; it is a shared limit for code that builds
     * notes.
     */
    companion object {
        /** Number of unlock times kept per device. */
        const val KEPT_UNLOCKS = 10
    }
}
