package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

/**
 * Compares zero only when both fields match, so ordering agrees with equals.
 */
@Serializable
data class SharedStamp(
    val counter: Long,
    val deviceId: String,
) : Comparable<SharedStamp> {
    // Orders by counter first; the device id breaks ties.
    override fun compareTo(other: SharedStamp): Int =
        counter.compareTo(other.counter).takeIf { it != 0 } ?: deviceId.compareTo(other.deviceId)
}
