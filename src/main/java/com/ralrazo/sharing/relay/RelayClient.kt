package com.ralrazo.sharing.relay

import com.ralrazo.sharing.sync.LaneSummary
import org.layeredencryption.envelope.LaneEnvelope

/**
 * The contract every relay backend implements.
 */
interface RelayClient {
    /**
     * Upload one envelope to its lane.
     */
    suspend fun upload(envelope: LaneEnvelope): Boolean

    /**
     * Upload [envelopes] to [lane] as one batch, starting at [from].
     */
    suspend fun uploadBatch(lane: String, from: Int, envelopes: List<LaneEnvelope>): Boolean

    /**
     * Fetch the envelopes of [lane] after [since].
     */
    suspend fun fetchSince(lane: String, since: Int): List<LaneEnvelope>

    /**
     * Read the whole membership log, or null when the relay has no membership record yet.
     */
    suspend fun membership(): ByteArray?

    /**
     * Publish a full membership log.
     */
    suspend fun putMembership(log: ByteArray)

    /**
     * Delete the whole namespace.
     */
    suspend fun dissolve()

    /** The relay's current state. */
    suspend fun state(): RelayState?

    /**
     * Store [sealed] at [generation] together with the per-lane [marks].
     * The default stores nothing and returns false.
     */
    suspend fun putSnapshot(
        generation: Int,
        marks: Map<String, Int>,
        sealed: ByteArray,
    ): Boolean = false

    /** The stored snapshot, or null if none. */
    suspend fun snapshot(): ByteArray? = null

    /** Per-lane summaries, keyed by lane. */
    suspend fun laneSummaries(): Map<String, LaneSummary>

    /** Publish [deviceId]'s cursor as per-lane summaries. */
    suspend fun postCursor(deviceId: String, summaries: Map<String, LaneSummary>)

    /** Every device's published cursor, keyed by device id. */
    suspend fun cursors(): Map<String, Map<String, LaneSummary>>

    /** Ask to rejoin on behalf of [deviceId]; a no-op by default. */
    suspend fun requestRejoin(deviceId: String) {}

    /** Publish [deviceId]'s push token. */
    suspend fun putPushToken(deviceId: String, token: String)

    /** Remove this device's push token. */
    suspend fun deletePushToken(deviceId: String)

    /** Wake group members on behalf of [fromDeviceId]. */
    suspend fun ping(fromDeviceId: String): DoorbellOutcome

    /**
     * Remove [lane]'s frames.
     */
    suspend fun clearLane(lane: String)

    /** Leave the relay: drop [deviceId]'s push token, then clear its lane,
     *  ignoring any failure while clearing. Always returns false. */
    suspend fun leave(deviceId: String): Boolean {
        // Not wrapped, so a failure here propagates and the lane is never cleared.
        deletePushToken(deviceId)
        // runCatching catches any Throwable thrown by clearLane, not just relay errors.
        runCatching { clearLane(laneFor(deviceId)) }
        return false
    }
}

/**
 * Device id "a1" gives lane "device-a1"; leave relies on this same mapping to find the lane to
 * clear.
 */
fun laneFor(deviceId: String): String = "device-$deviceId"
