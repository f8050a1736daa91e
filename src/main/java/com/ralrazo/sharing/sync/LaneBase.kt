package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/**
 * Where a lane begins after compaction: the number of operations folded away
 * and the hash of the envelope the lane's surviving part starts from.
 */
@Serializable
data class LaneBase(
    /** Number of operations folded away; the base op has this seq. */
    val count: Int,

    /** Hash of that operation's envelope. */
    val head: String,
)
