package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A slot together with the [PublishedChildLink] entries published at it.
 */
@Serializable
data class PublishedPlusOnePlace(
    val slot: Int,
    /** Child links at this slot; may be empty. */
    val links: List<PublishedChildLink>,
)
