/*
 * Serializable change to one record: stamp, nullable field values mapped via
 * LenientFieldMapSerializer, and a deleted flag defaulting to false.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

@Serializable
data class SharedRecordChange(
    val recordId: String,
    val stamp: SharedStamp,
    @Serializable(with = LenientFieldMapSerializer::class)
    val changes: Map<SharedField, SharedValue?> = emptyMap(),
    val deleted: Boolean = false,
)
