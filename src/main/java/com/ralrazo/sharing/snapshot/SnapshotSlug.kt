package com.ralrazo.sharing.snapshot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serializable slug with its colour, last occurrence and rename history. */
@Serializable
data class SnapshotSlug(
    val slug: String,
    @SerialName("colour") val colourHex: String,
    @SerialName("last") val lastOccurrence: String? = null,
    @SerialName("renames") val renameHistory: List<String> = emptyList(),
)
