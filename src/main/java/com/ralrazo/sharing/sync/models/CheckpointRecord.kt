/*
 * Serializable record holding an id, a field list read leniently under "f", and an optional
 * tombstone stamp under "t" that defaults to null.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckpointRecord(
    val id: String,
    @SerialName("f")
    @Serializable(with = LenientCheckpointFieldsSerializer::class)
    val fields: List<CheckpointField>,
    @SerialName("t") val tombstone: SharedStamp? = null,
)
