package com.ralrazo.sharing.sync.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One field in a checkpoint: its stamp, and its value when it is not merely absent. */
@Serializable
data class CheckpointField(
    @SerialName("n") val field: SharedField,
    @SerialName("s") val stamp: SharedStamp,
    @SerialName("v") val value: SharedValue? = null
)
