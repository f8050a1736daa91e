package com.ralrazo.sharing.relay

import com.ralrazo.sharing.sync.LaneSummary
import com.ralrazo.sharing.sync.SyncTransport
import org.layeredencryption.envelope.LaneEnvelope

/**
 * A [SyncTransport] that syncs through the relay mailboxes of a [RelayClient].
 *
 * [fetchMarks] reads the lane summaries and reports each lane's count;
 * [fetchOpsSince] pulls every lane whose count is ahead of the given marks.
 */
class MailboxTransport(private val client: RelayClient) : SyncTransport {

    /**
     * The lane summaries last seen from the server, kept by [fetchMarks] and
     * [fetchOpsSince] for callers that want the rich view.
     */
    var lastSummaries: Map<String, LaneSummary> = emptyMap()
        private set

    override suspend fun fetchMarks(): Map<String, Int> {
        val sums = client.laneSummaries()
        lastSummaries = sums
        return sums.mapValues { it.value.count }
    }

    override suspend fun fetchOpsSince(marks: Map<String, Int>): List<LaneEnvelope> =
        fetchOpsSince(marks, client.laneSummaries())

    /**
     * The pulling half of [fetchOpsSince], with the lane summaries supplied
     * rather than fetched. It also stores the given summaries as
     * [lastSummaries].
     */
    suspend fun fetchOpsSince(marks: Map<String, Int>, summaries: Map<String, LaneSummary>): List<LaneEnvelope> {
        // Stored before pulling, so it holds these summaries even if a fetch throws.
        lastSummaries = summaries
        val out = mutableListOf<LaneEnvelope>()
        for ((lane, summary) in summaries) {
            val have = marks[lane] ?: 0
            // A lane absent from marks counts as 0 and is pulled whole; lanes not ahead of their
            // mark are skipped.
            if (summary.count > have) out += client.fetchSince(lane, have)
        }
        return out
    }

    override suspend fun push(envelopes: List<LaneEnvelope>) {
        // Group per lane in seq order, so each lane's batch is uploaded
        // contiguously starting at its first seq.
        val byLane = envelopes.sortedWith(compareBy({ it.lane }, { it.seq })).groupBy { it.lane }
        for ((lane, ops) in byLane) {
            // Lanes upload one at a time in lane order; a refusal stops the rest, but lanes
            // already uploaded stay sent.
            if (!client.uploadBatch(lane, ops.first().seq, ops)) {
                MailboxLog.w("Relay refused $lane from ${ops.first().seq}: its copy of the lane diverged", "out")
                throw RelayLaneGap(lane)
            }
        }
    }
}
