package com.ralrazo.sharing.snapshot

/**
 * A durable snapshot generation + its decrypted plaintext bytes.
 */
data class KeptSnapshot(val generation: Int, val plaintext: ByteArray)
