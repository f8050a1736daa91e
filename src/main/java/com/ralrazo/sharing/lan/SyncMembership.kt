package com.ralrazo.sharing.lan

/**
 * Who is allowed to be part of a sync, read through providers so each contact
 * with a peer sees the current state rather than a snapshot.
 */
class SyncMembership(
    /** The accounts currently worth syncing with. */
    val activeMembers: () -> Set<String>,
    /** The local membership log, as bytes, ready to send. */
    val ownLogBytes: () -> ByteArray,
    /** Offered a peer's log: adopt it only if it is longer than ours. */
    val adoptIfLonger: (ByteArray) -> Unit,
) {
    /**
     * Both providers ignore later changes: the roster is the given set every time, the log is a
     * new empty array on each call, and offered logs are discarded.
     */
    companion object {
        /** A fixed roster with an empty log that never adopts anything. */
        fun fixed(members: Set<String>) =
            SyncMembership({ members }, { ByteArray(0) }, {})
    }
}
