package com.ralrazo.sharing.sync

/**
 * A shared note: the body at the address, the fingerprint of the version it
 * was written on, and whether it was private.
 */
data class SyncedNote(
    val address: NoteAddress,
    val body: String,
    /** Fingerprint of the base version the edit was written on. */
    val base: String,
    val isPrivate: Boolean,
    /** Who wrote the note, when known. */
    val author: String? = null
)
