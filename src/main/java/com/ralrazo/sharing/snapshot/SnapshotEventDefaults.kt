/*
 * Serializable countdown settings plus optional default alerts, using short serial names; a
 * missing "alerts" field decodes as null.
 */
package com.ralrazo.sharing.snapshot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SnapshotEventDefaults(
    @SerialName("countdown") val countdownEnabled: Boolean,
    @SerialName("lead") val countdownLeadMinutes: Int,
    @SerialName("alerts") val alerts: List<SnapshotDefaultAlert>? = null,
)
