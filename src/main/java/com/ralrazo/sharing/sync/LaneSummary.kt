package com.ralrazo.sharing.sync

/**
 * How many envelopes a replica holds on a lane and the hash of the last.
 */
data class LaneSummary(
    val count: Int,
    val head: String,
)
