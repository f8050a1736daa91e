package com.ralrazo.sharing.sync

/**
 * The action to take for a note, and the ledger entry that goes with it, if any.
 */
data class NoteDecision(
    val action: NoteAction,
    val ledger: SyncedVersion?,
)
