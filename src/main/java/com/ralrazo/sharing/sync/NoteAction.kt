package com.ralrazo.sharing.sync

/**
 * What is to be done to a single note.
 */
sealed interface NoteAction {

    /** Leave everything as it is. */
    data object Nothing : NoteAction

    /** Write the given body to the note. */
    data class Write(val body: String) : NoteAction

    /** Remove the note. */
    data object Remove : NoteAction

    /** Publish the body, recording the version it was made from. */
    data class Publish(val body: String, val madeFrom: String) : NoteAction

    /** Withdraw the note from sharing. */
    data object Withdraw : NoteAction

    /** Push a merged body, together with the version it was made from and its conflict count. */
    data class Merge(
        val body: String,
        val madeFrom: String,
        val conflicts: Int,
    ) : NoteAction

    /** The remote and local versions disagree. */
    data class Conflict(val remote: String, val local: String) : NoteAction
}
