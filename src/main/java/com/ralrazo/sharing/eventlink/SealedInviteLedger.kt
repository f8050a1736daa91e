/*
 * Keeps one month's invite total as a JSON document in the sealed store. record adds to that total
 * inside the lock, and recording a different month replaces the stored month.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.SyncLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Invite count for a single month, kept in the sealed store; other months read as zero. */
class SealedInviteLedger(private val sealed: SealedStore) : InviteLedger {
    private val lock = SyncLock()

    /**
     * Missing, undecodable or other-month data reads as 0.
     */
    override fun sent(month: String): Int = read()?.takeIf { it.month == month }?.sent ?: 0

    override fun record(
        month: String,
        count: Int,
    ) {
        // Zero or negative counts return before the lock is taken, so nothing is written.
        if (count <= 0) return
        lock.withLock {
            val current = sent(month)
            // If month m is stored at 3, record(m, 2) writes 5, while record for another month
            // writes just 2.
            write(LedgerMonth(month, current + count))
        }
    }

    private fun read(): LedgerMonth? =
        sealed.get(DOCUMENT)?.let { bytes ->
            runCatching { json.decodeFromString(LedgerMonth.serializer(), bytes.decodeToString()) }.getOrNull()
        }

    private fun write(month: LedgerMonth) {
        sealed.put(DOCUMENT, json.encodeToString(LedgerMonth.serializer(), month).encodeToByteArray())
    }

    @Serializable
    private data class LedgerMonth(val month: String, val sent: Int)

    private companion object {
        const val DOCUMENT = "invite-ledger"
        val json = Json { ignoreUnknownKeys = true }
    }
}
