package com.ralrazo.sharing.eventlink

/** Outcome of publishing: either the write went through, or the stored version had moved on. */
sealed interface PublishOutcome {
    /** The write went through: [version] is the version written, [expiresAt] the new expiry. */
    data class Published(val version: Int, val expiresAt: Long) : PublishOutcome

    /** The write was rejected: [currentVersion] is the version stored now. */
    data class Stale(val currentVersion: Int) : PublishOutcome
}
