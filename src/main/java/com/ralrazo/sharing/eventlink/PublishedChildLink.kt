package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A child event's link secret together with its fingerprint. */
@Serializable
data class PublishedChildLink(
    val secret: String,
    val fingerprint: String,
)
