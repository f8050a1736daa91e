/*
 * Builds and parses completion record ids of the form done:eventId@occurrence. It also builds the
 * fields such a record carries: the relation, the parent event, the occurrence date and an
 * optional completion time in epoch milliseconds, written as decimal text.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.example.cal.RuleOutput

/**
 * Completion records: one per completed occurrence of an event, with the occurrence appended to
 * the record id.
 */
object CompletionMapping {

    private const val PREFIX = "done:"

    fun recordId(eventId: String, occurrence: RuleOutput): String = "$PREFIX$eventId@$occurrence"

    /** The event and the occurrence a completion record refers to. */
    fun occurrence(recordId: String): Pair<String, RuleOutput>? {
        if (!recordId.startsWith(PREFIX)) return null
        val body = recordId.removePrefix(PREFIX)
        // Splitting at the last '@' keeps an event id that contains '@' intact. A cut at 0 means
        // an empty event id, and an occurrence that RuleOutput cannot parse also gives null.
        val cut = body.lastIndexOf('@')
        if (cut <= 0) return null
        return RuleOutput.parseOrNull(body.substring(cut + 1))?.let { body.substring(0, cut) to it }
    }

    fun fields(eventId: String, occurrence: RuleOutput, completedAtEpochMillis: Long? = null): Map<SharedField, SharedValue> =
        buildMap {
            put(SharedField.RELATION, SharedValue.Text("COMPLETION"))
            put(SharedField.PARENT_ID, SharedValue.Text(eventId))
            put(SharedField.START_DATE, SharedValue.Date(occurrence.date))
            if (completedAtEpochMillis != null) put(SharedField.COMPLETED_AT, SharedValue.Text(completedAtEpochMillis.toString()))
        }

    fun completedAt(record: SharedRecord?): Long? = record?.text(SharedField.COMPLETED_AT)?.toLongOrNull()
}
