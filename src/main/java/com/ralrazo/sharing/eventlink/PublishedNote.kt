package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A published Markdown note with its name and last edit time.
 */
@Serializable
data class PublishedNote(
    /** Note name. */
    val name: String,
    /** Raw Markdown body. */
    val markdown: String,
    val editedAt: Long,
)
