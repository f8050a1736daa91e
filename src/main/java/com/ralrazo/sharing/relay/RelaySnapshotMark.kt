package com.ralrazo.sharing.relay

import kotlinx.serialization.Serializable

/**
 * Warm-start mark: a generation, the remembered high-water marks and a size.
 * Travels sealed via [SnapshotSeal].
 */
@Serializable
data class RelaySnapshotMark(
    val generation: Int,
    val marks: Map<String, Int> = emptyMap(),
    val size: Int = 0,
)
