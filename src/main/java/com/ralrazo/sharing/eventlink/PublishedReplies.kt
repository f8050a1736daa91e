package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * The replies block of a published link.
 *
 * [answers] defaults to the two options `["GOING", "CANT_MAKE_IT"]`.
 */
@Serializable
data class PublishedReplies(
    /** Reply capacity. */
    val capacity: Int,
    /** The answers offered. Defaults to the two-option pair. */
    val answers: List<String> = listOf("GOING", "CANT_MAKE_IT"),
)
