package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A question field as a label/value pair. */
@Serializable
data class PublishedField(
    val label: String,
    val value: String,
)
