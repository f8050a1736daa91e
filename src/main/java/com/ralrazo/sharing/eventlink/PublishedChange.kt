package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** One recorded change to a published event. */
@Serializable
data class PublishedChange(
    /** The changed field's key, or a sentinel: [CANCELLED], [UNINVITED], [DATE_CANCELLED]. */
    val field: String,
    /** The field's prior value, if any. */
    val previous: String? = null,
    /** When the change happened. */
    val at: Long,
) {
    /**
     * These values are stored in serialized [field] data, so changing one stops older records
     * matching it.
     */
    companion object {
        const val CANCELLED = "cancelled"
        const val UNINVITED = "uninvited"
        const val DATE_CANCELLED = "date-cancelled"
    }
}
