package com.ralrazo.sharing.sync

/**
 * A version identified by its fingerprint, with its text and the version it
 * was made from, when known.
 */
data class SyncedVersion(
    val fingerprint: String,
    val text: String? = null,
    /** The version this one was made from, when known. */
    val madeFrom: String? = null,
    /** The text of the version this one was made from, when known. */
    val madeFromText: String? = null
)
