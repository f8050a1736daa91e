package com.ralrazo.sharing.sync.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized lanes and records, keyed on the wire as `l` and `r`. */
@Serializable
data class StateCheckpoint(
    @SerialName("l") val lanes: Map<String, CheckpointLane>,
    @SerialName("r") val records: List<CheckpointRecord>,
)
