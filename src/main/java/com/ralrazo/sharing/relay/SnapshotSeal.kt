package com.ralrazo.sharing.relay

import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.envelope.LaneEnvelope

/**
 * Seals the warm-start mark blob on the `co-device-snapshot` lane.
 */
object SnapshotSeal {

    /**
     * Seal and open both use this lane; changing it makes every earlier sealed mark unopenable.
     */
    const val LANE = "co-device-snapshot"

    /** Seals [plaintext] under [keys], using [generation] as the envelope's sequence number. */
    fun seal(
        provider: CryptoProvider,
        keys: EpochKeys,
        calendarId: String,
        generation: Int,
        plaintext: ByteArray,
    ): ByteArray =
        LaneEnvelope.seal(provider, keys, calendarId, LANE, generation, plaintext).serialise()

    /**
     * Decrypts a sealed mark under [keys] — bound BOTH to [calendarId] AND to [generation].
     *
     * Returns `null` when the envelope's context, lane or sequence number does not match, or when
     * the blob cannot be parsed or opened; it never throws.
     */
    fun open(
        provider: CryptoProvider,
        keys: EpochKeys,
        calendarId: String,
        generation: Int,
        sealed: ByteArray,
    ): ByteArray? = runCatching {
        val envelope = LaneEnvelope.deserialise(sealed)
        // These header checks reject a blob from another calendar, lane or generation, even one
        // sealed under the same keys.
        if (envelope.contextId != calendarId ||
            envelope.lane != LANE ||
            envelope.seq != generation
        ) {
            return@runCatching null
        }
        // No replay check runs here; a blob is accepted only when its sequence equals the expected
        // generation.
        envelope.openWithoutReplayProtection(provider, keys)
    }.getOrNull()
}
