package com.ralrazo.sharing.sync

/**
 * What a sync read found for one member's availability note.
 *
 * [Absent] and [Deleted] are kept apart on purpose.
 */
sealed interface RemoteNote {
    /** There is no note under that name. */
    data object Absent : RemoteNote

    /** The note's deletion was observed. */
    data object Deleted : RemoteNote

    /**
     * The note exists. [madeFrom] is blank unless the reader supplies it.
     */
    data class Present(val body: String, val madeFrom: String = "") : RemoteNote
}
