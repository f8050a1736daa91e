package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.sync.models.SharedTagDefaults
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A tag carried in the snapshot.
 */
@Serializable
data class SnapshotTag(
    val id: String,
    val name: String,
    @SerialName("light") val lightHex: String,
    @SerialName("dark") val darkHex: String,
    val defaults: SharedTagDefaults = SharedTagDefaults(),
)
