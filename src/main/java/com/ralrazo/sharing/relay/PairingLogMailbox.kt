package com.ralrazo.sharing.relay

import io.ktor.client.HttpClient
import kotlinx.coroutines.delay
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.PairingFerry

/**
 * Parks and fetches a group's membership log on the relay at [baseUrl], in the
 * slot derived from the epoch's current key.
 *
 * Every call builds a fresh HTTP client from [clients] and closes it afterwards.
 * Fetches after the first wait [waitMillis] before asking again.
 */
internal class PairingLogMailbox(
    private val provider: CryptoProvider,
    private val baseUrl: String,
    private val clients: () -> HttpClient? = ::platformRelayHttpClient,
    private val waitMillis: Long = 1000,
) {
    /** Stores the serialised log; throws when no relay client is available. */
    val publisher: PairingFerry.LogPublisher = object : PairingFerry.LogPublisher {
        override suspend fun publish(log: MembershipLog, keys: EpochKeys) {
            // Publish and fetch both derive the slot from keys.currentKey, so a reader finds the
            // log only with the same epoch key.
            withSlot(keys.currentKey) { it.putMembership(log.serialise()) }
                ?: throw RelayChannelException("there is no relay to leave the group's log at")
        }
    }

    /**
     * Counts every fetch on this instance and is never reset, so only the first fetch of the
     * mailbox's lifetime skips the wait.
     */
    private var asked = 0

    /** Reads the log back; `null` when no relay client is available. */
    val fetcher: PairingFerry.LogFetcher = object : PairingFerry.LogFetcher {
        override suspend fun fetch(keys: EpochKeys): ByteArray? {
            // Only repeated asks are spaced out; the first goes straight through.
            if (asked++ > 0) delay(waitMillis)
            return withSlot(keys.currentKey) { it.membership() }
        }
    }

    /**
     * Returns null when no client is built; a null from call also comes back as null,
     * indistinguishable from that.
     */
    private suspend fun <T> withSlot(masterKey: ByteArray, call: suspend (RelayClient) -> T): T? {
        // Without an HTTP client there is no relay to try.
        val http = clients() ?: return null
        // The finally closes the client even when call throws; that exception still propagates.
        return try {
            call(HttpRelayClient(http, baseUrl, RelaySlot.idFor(provider, masterKey)))
        } finally {
            // The client was made for this call alone; a failed close is ignored.
            runCatching { http.close() }
        }
    }
}
