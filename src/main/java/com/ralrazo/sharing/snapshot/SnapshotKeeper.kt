package com.ralrazo.sharing.snapshot

/**
 * Durably keeps the latest received snapshot + generation.
 */
interface SnapshotKeeper {
    /**
     * Null means no usable snapshot has been kept.
     */
    fun kept(): KeptSnapshot?
    fun keep(snapshot: KeptSnapshot)
}
