package com.ralrazo.sharing.relay

/**
 * The relay refused an op in a lane.
 */
class RelayLaneGap(
    val lane: String,
) : Exception("relay rejected an op in $lane")
