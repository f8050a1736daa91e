package com.ralrazo.sharing.sync

/**
 * Where a note belongs: the event it describes, and its path within that event.
 */
data class NoteAddress(
    val eventId: String,
    val path: String,
)
