package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * How a note maps to and from a shared record.
 *
 * The record id is `note:<eventId>:<path>`.
 */
object NoteMapping {

    private const val PREFIX = "note:"

    /** The note that speaks for the event itself. */
    const val DESCRIPTION = "Description.md"

    /**
     * Only event ids without ':' survive a round trip through address().
     */
    fun recordId(address: NoteAddress): String = "$PREFIX${address.eventId}:${address.path}"

    fun address(recordId: String): NoteAddress? {
        if (!recordId.startsWith(PREFIX)) return null
        val body = recordId.removePrefix(PREFIX)
        // Splits at the first colon, so "note:e1:a:b.md" gives event "e1" and path "a:b.md".
        val colon = body.indexOf(':')
        // Rejects a missing colon (-1), an empty event id (0) and an empty path (colon last).
        if (colon <= 0 || colon >= body.length - 1) return null
        return NoteAddress(body.substring(0, colon), body.substring(colon + 1))
    }

    /** Everything the wire should hold for one note. */
    fun fields(note: SyncedNote, toCoDevice: Boolean): Map<SharedField, SharedValue> = buildMap {
        put(SharedField.RELATION, SharedValue.Text("NOTE"))
        put(SharedField.PARENT_ID, SharedValue.Text(note.address.eventId))
        put(SharedField.NOTE_PATH, SharedValue.Text(note.address.path))
        put(SharedField.NOTE_BODY, SharedValue.Text(note.body))
        put(SharedField.NOTE_BASE, SharedValue.Text(note.base))
        note.author?.let { put(SharedField.NOTE_AUTHOR, SharedValue.Text(it)) }
        // The private flag is only sent to co-devices.
        if (toCoDevice) {
            // Omitted, not sent as false, so saysPrivacy can tell a withheld flag from a false
            // one.
            put(SharedField.NOTE_PRIVATE, SharedValue.Flag(note.isPrivate))
        }
    }

    /** Rebuilds the address first: a record without a valid address or body is dropped. */
    fun rebuild(record: SharedRecord): SyncedNote? {
        val address = address(record.seriesId) ?: return null
        val body = record.text(SharedField.NOTE_BODY) ?: return null
        // A missing base reads as empty, while a missing author stays null.
        return SyncedNote(
            address = address,
            body = body,
            base = record.text(SharedField.NOTE_BASE).orEmpty(),
            isPrivate = record.flag(SharedField.NOTE_PRIVATE),
            author = record.text(SharedField.NOTE_AUTHOR),
        )
    }

    /** The device that wrote this note's body, by its stamp. */
    fun writer(record: SharedRecord): String? = record.stampOf(SharedField.NOTE_BODY)?.deviceId

    /** Whether the record carries a private flag at all. */
    fun saysPrivacy(record: SharedRecord): Boolean =
        record.get(SharedField.NOTE_PRIVATE) != null

    /**
     * Whether a note may be shared with people: only when it is not private and its event
     * is not busy-only.
     */
    fun sharesWithPeople(note: SyncedNote, eventIsBusyOnly: Boolean): Boolean =
        !note.isPrivate && !eventIsBusyOnly
}
