package com.ralrazo.sharing.relay

import kotlinx.serialization.Serializable

/**
 * One lane of a relay mailbox: how many slots it holds, its newest head, and how far it has been
 * drained.
 */
@Serializable
data class RelayLane(
    /** Number of slots in the lane. */
    val count: Int = 0,
    /** Head of the lane, empty while the lane is empty. */
    val head: String = "",
    /** Slots this lane has consumed so far. */
    val drained: Int = 0,
)
