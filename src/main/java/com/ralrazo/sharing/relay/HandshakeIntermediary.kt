package com.ralrazo.sharing.relay

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A store-and-forward in-between where two devices exchange the pairing
 * handshake messages one step at a time, keyed by name.
 */
interface HandshakeIntermediary {

    /** Store [payload] under [name], expiring after [ttl]. */
    suspend fun put(name: String, payload: ByteArray, ttl: Duration = DEFAULT_TTL)

    /** @return the stored bytes, or null if [name] is absent or expired. */
    suspend fun get(name: String): ByteArray?

    /** Remove [name]. */
    suspend fun delete(name: String)

    /** Remove every handshake message held for this intermediary. */
    suspend fun clear()

    /**
     * Poll for [name] every [pollInterval] until it appears or [timeout] elapses.
     *
     * @return the bytes, or null on timeout.
     */
    suspend fun await(
        name: String,
        timeout: Duration = DEFAULT_TIMEOUT,
        pollInterval: Duration = DEFAULT_POLL_INTERVAL,
    ): ByteArray?

    /** Release the transport's resources. No-op by default. */
    fun close() {}

    /**
     * put, await and the polling interval fall back to these defaults when no value is passed.
     */
    companion object {
        /**
         * Longer than DEFAULT_TIMEOUT, so a message stored just before a peer starts awaiting
         * stays present for its whole wait.
         */
        val DEFAULT_TTL: Duration = 180.toDuration(DurationUnit.SECONDS)

        val DEFAULT_TIMEOUT: Duration = 120.toDuration(DurationUnit.SECONDS)

        /**
         * With DEFAULT_TIMEOUT this allows up to 240 polls, that is, 120 s / 0.5 s.
         */
        val DEFAULT_POLL_INTERVAL: Duration = 500.toDuration(DurationUnit.MILLISECONDS)
    }
}
