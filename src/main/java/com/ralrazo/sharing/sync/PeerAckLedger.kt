package com.ralrazo.sharing.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The persistent ledger of the highest mark each lane has been acknowledged up to.
 * Incoming acks are merged per lane, and acks on this account's own lane report how
 * many of its own writes they newly confirm.
 */
class PeerAckLedger(
    private val ownLane: String,
    private val load: () -> Map<String, Int>,
    private val save: (Map<String, Int>) -> Unit,
) {
    /** Whether the acknowledged mark on our own lane already covers [ownMarks]. */
    fun covers(ownMarks: Map<String, Int>): Boolean {
        val acked = load()[ownLane] ?: 0
        // A lane with no mark counts as 0, so marks without our lane are always covered.
        return (ownMarks[ownLane] ?: 0) <= acked
    }

    /** Record a peer's [ack], merging it into the ledger (the highest per lane), and
     *  return how many of this account's own writes it newly confirmed. */
    fun record(ack: Map<String, Int>): Int {
        val known = load()
        // Counted against the ledger before merging, so an ack repeated later confirms 0.
        val confirmed = announceNewOwnReceipts(known, ack)
        save(merge(known, ack))
        return confirmed
    }

    /**
     * Counts the own-lane writes newly covered by [ack] and traces each of them; a first
     * ack that already covers more than one write is counted but not traced.
     */
    private fun announceNewOwnReceipts(known: Map<String, Int>, ack: Map<String, Int>): Int {
        val before = known[ownLane] ?: 0
        val after = ack[ownLane] ?: return 0
        // An ack at or below the known mark confirms nothing and never goes negative.
        val newlyConfirmed = maxOf(0, after - before)
        // Example: before 0 and after 3 returns 3 with no trace. Before 2 and after 5 traces seqs
        // 2, 3 and 4.
        if (before == 0 && after > 1) return newlyConfirmed
        for (seq in before until after) {
            SharingTrace.confirmed(ownLane, seq)
        }
        return newlyConfirmed
    }

    private fun merge(known: Map<String, Int>, ack: Map<String, Int>): Map<String, Int> =
        (known.keys + ack.keys).associateWith { lane -> maxOf(known[lane] ?: 0, ack[lane] ?: 0) }

    /** JSON encoding of the ledger; missing or undecodable input reads as empty. */
    companion object {
        private val codec: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())

        fun encode(marks: Map<String, Int>): String = Json.encodeToString(codec, marks)

        /**
         * Both null input and malformed JSON decode to an empty map.
         */
        fun decode(stored: String?): Map<String, Int> =
            stored?.let { runCatching { Json.decodeFromString(codec, it) }.getOrNull() }.orEmpty()
    }
}
