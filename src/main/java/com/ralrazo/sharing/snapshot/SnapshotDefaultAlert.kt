/*
 * Serializable pairing of a scope string with a SharedAlert, under the names "scope" and "alert".
 */
package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.sync.models.SharedAlert

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SnapshotDefaultAlert(
    @SerialName("scope") val scope: String,
    @SerialName("alert") val alert: SharedAlert,
)
