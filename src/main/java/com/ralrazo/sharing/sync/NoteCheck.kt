package com.ralrazo.sharing.sync

/** How much of the notes to check. */
enum class NoteCheck {
    INCOMING,
    FULL,
}
