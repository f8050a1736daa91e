/*
 * Stores a KeptSnapshot in a SealedStore as two entries, the plaintext bytes and the generation as
 * decimal text, and reads both back together.
 */
package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.storage.sealed.SealedStore

class SealedSnapshotKeeper(private val sealed: SealedStore) : SnapshotKeeper {

    override fun kept(): KeptSnapshot? {
        val genBytes = sealed.get(GENERATION) ?: return null
        // Yields null unless both entries exist and the generation parses as an Int; for example
        // "12" gives 12, "x" gives null.
        val generation = genBytes.decodeToString().toIntOrNull() ?: return null
        val plaintext = sealed.get(SNAPSHOT) ?: return null
        return KeptSnapshot(generation, plaintext)
    }

    override fun keep(snapshot: KeptSnapshot) {
        sealed.put(SNAPSHOT, snapshot.plaintext)
        sealed.put(GENERATION, snapshot.generation.toString().encodeToByteArray())
    }

    private companion object {
        const val SNAPSHOT = "snapshot"
        const val GENERATION = "snapshot-generation"
    }
}
