/*
 * Serializable pair of an integer count and a string head, stored under keys "c" and "h".
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckpointLane(
    @SerialName("c") val count: Int,
    @SerialName("h") val head: String,
)
