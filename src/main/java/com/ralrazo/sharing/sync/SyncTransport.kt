package com.ralrazo.sharing.sync

import org.layeredencryption.envelope.LaneEnvelope

// Transport for lane envelopes: read the marks, fetch the envelopes since given marks, and push
// envelopes.
interface SyncTransport {
    suspend fun push(envelopes: List<LaneEnvelope>)
    /**
     * This takes marks in the same String-to-Int form that fetchMarks returns.
     */
    suspend fun fetchOpsSince(marks: Map<String, Int>): List<LaneEnvelope>
    suspend fun fetchMarks(): Map<String, Int>
}
