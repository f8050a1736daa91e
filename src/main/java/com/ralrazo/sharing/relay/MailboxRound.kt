package com.ralrazo.sharing.relay

/**
 * Outcome of one mailbox round, for callers to log/account.
 *
 * [snapshotGeneration], [snapshotMarks] and [removedAtMillis] are empty
 * unless the round carried them.
 */
data class MailboxRound(
    val pulled: Int,
    val pushed: Int,
    val confirmed: Int,
    val allConfirmed: Boolean,
    val snapshotGeneration: Int? = null,
    val snapshotMarks: Map<String, Int> = emptyMap(),
    val removedAtMillis: Long? = null,
)
