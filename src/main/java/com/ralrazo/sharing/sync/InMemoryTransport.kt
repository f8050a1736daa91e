/*
 * Answers each transport call by calling straight into the peer engine's highWaterMarks, opsSince
 * and ingest, with no encoding or network step in between.
 */
package com.ralrazo.sharing.sync

import org.layeredencryption.envelope.LaneEnvelope

/**
 * A [SyncTransport] wired straight to another [SyncEngine], in memory.
 */
class InMemoryTransport(private val peer: SyncEngine) : SyncTransport {
    override suspend fun fetchMarks(): Map<String, Int> = peer.highWaterMarks()

    override suspend fun fetchOpsSince(marks: Map<String, Int>): List<LaneEnvelope> =
        peer.opsSince(marks)

    override suspend fun push(envelopes: List<LaneEnvelope>) {
        peer.ingest(envelopes)
    }
}
