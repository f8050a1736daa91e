package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

// Synced part of a received copy: version, sealed blob and two optional flags.
@Serializable
data class ReceivedCopyPart(
    val version: Int,
    val blob: String,
    // Optional flags; omitted from the encoded form while false.
    val takenDown: Boolean = false,
    val movedOn: Boolean = false,
)
