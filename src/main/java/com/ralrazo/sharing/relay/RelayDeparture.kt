package com.ralrazo.sharing.relay

import kotlinx.serialization.Serializable

/**
 * A queued relay-side teardown for a leaving device: which [baseUrl]+[slot]
 * namespace it concerns, the [deviceId] whose lane to clear, whether to
 * [dissolve], and [notBeforeMillis]/[queuedAtMillis] for its timing.
 */
@Serializable
data class RelayDeparture(
    val baseUrl: String,
    val slot: String,
    val deviceId: String,
    val dissolve: Boolean,
    /** Earliest time (epoch millis) to act on this entry; defaults to 0. */
    val notBeforeMillis: Long = 0,
    /** When the entry was queued (epoch millis); defaults to 0. */
    val queuedAtMillis: Long = 0,
) {
    /**
     * Leaves out dissolve and both timestamps, so entries for the same namespace and device share
     * one target whatever their timing.
     */
    val target: Triple<String, String, String> get() = Triple(baseUrl, slot, deviceId)
}
