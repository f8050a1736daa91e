package com.ralrazo.sharing.sync

import org.layeredencryption.envelope.LaneEnvelope

/**
 * Where envelopes live. Kept to plain reads and appends.
 */
interface LaneStore {
    val calendarId: String

    /** The next sequence number [lane] expects. */
    fun nextSeq(lane: String): Int

    /** Per-lane marks used as the sync cursor. */
    fun highWaterMarks(): Map<String, Int>

    /** Envelopes this store has beyond each lane's mark in [marks]. */
    fun opsSince(marks: Map<String, Int>): List<LaneEnvelope>

    /** Everything held, in store order. */
    fun all(): List<LaneEnvelope>

    /** Append one envelope. Does not re-check sequencing; see [appendIfNew]. */
    fun append(envelope: LaneEnvelope)

    /** Drop [lane]'s envelopes. */
    fun truncate(lane: String)

    /**
     * Start [lane] at [base] instead of zero. Stores that cannot start a lane
     * part way throw [UnsupportedOperationException].
     */
    fun startAt(lane: String, base: LaneBase) {
        // Fails by default; only stores that override this accept a base.
        throw UnsupportedOperationException("${this::class.simpleName} cannot start a lane part way")
    }

    /** The base [lane] was compacted to, or null if it never was. Defaults to null. */
    fun baseOf(lane: String): LaneBase? = null

    /** Whether [compactTo] actually does anything here. */
    val canCompact: Boolean get() = false

    /**
     * Fold the listed lanes forward from the given bases. Stores that do not
     * compact throw [UnsupportedOperationException].
     */
    fun compactTo(bases: Map<String, LaneBase>) {
        throw UnsupportedOperationException("${this::class.simpleName} cannot compact")
    }

    /**
     * Append [envelope] unless its seq is below its lane's next expected seq.
     * Returns whether it was appended.
     */
    fun appendIfNew(envelope: LaneEnvelope): Boolean {
        // Only seqs below the lane's next expected one are skipped, without error. With next seq
        // 5, seq 3 returns false while seq 5 or 7 is appended. Exact sequencing is left to
        // checkAppendable.
        if (envelope.seq < nextSeq(envelope.lane)) return false
        append(envelope)
        return true
    }

    /**
     * Reject [envelope] unless it has the known version, belongs to this
     * calendar and carries exactly the next seq for its lane.
     */
    fun checkAppendable(envelope: LaneEnvelope) {
        // Version and calendar are checked before seq, so an envelope for another calendar fails
        // as such instead of being measured against this store's lane counter.
        if (envelope.version != 3) {
            throw SyncException("Unknown envelope version ${envelope.version}")
        }
        if (envelope.contextId != calendarId) {
            throw SyncException("Envelope for a different calendar")
        }
        val expected = nextSeq(envelope.lane)
        // Exact match only: with next seq 5, a replayed 4 and a skipped-ahead 6 both throw.
        if (envelope.seq != expected) {
            throw SyncException(
                "Non-monotonic seq for lane ${envelope.lane}: got ${envelope.seq}, expected $expected",
            )
        }
    }
}
