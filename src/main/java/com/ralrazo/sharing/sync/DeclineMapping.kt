/*
 * Builds and parses decline record ids of the form declined:eventId@memberId. The member appears
 * only in the id, while the fields name the relation and the parent event.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * An event the recipient declined, as one record per member, keyed by the event and the member.
 */
object DeclineMapping {

    private const val PREFIX = "declined:"

    fun recordId(eventId: String, memberId: String): String = "$PREFIX$eventId@$memberId"

    /** The event a decline record concerns and the member who declined. */
    fun decline(recordId: String): Pair<String, String>? {
        if (!recordId.startsWith(PREFIX)) return null
        val body = recordId.removePrefix(PREFIX)
        val cut = body.lastIndexOf('@')
        // Rejects an empty event id or an empty member id; the split is made at the last '@'.
        if (cut <= 0 || cut == body.length - 1) return null
        return body.substring(0, cut) to body.substring(cut + 1)
    }

    fun fields(eventId: String): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("DECLINE"),
        SharedField.PARENT_ID to SharedValue.Text(eventId),
    )
}
