package com.ralrazo.sharing.relay

import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString

/**
 * Derivation of the relay slot id for a pair: `sha256("calendite/relay-slot/v1" || HKDF(masterKey, "relay-slot"))`,
 * hex-encoded.
 */
object RelaySlot {
    /**
     * The hex slot id for this pair.
     *
     * @param provider the crypto provider (HKDF + SHA-256).
     * @param masterKey the pair's master key.
     * @return the relay slot id as a hex string.
     */
    fun idFor(
        provider: CryptoProvider,
        masterKey: ByteArray,
    ): String {
        // A given master key always derives the same slot id.
        val slotKey = provider.hkdfSha256(masterKey, null, INFO, KEY_SIZE)
        // Kotlin's ByteArray plus concatenates, label first. The 32-byte digest hex-encodes to 64
        // characters, and any change to LABEL or the order yields a different slot id.
        return provider.sha256(LABEL + slotKey).toHexString()
    }

    /** Size in bytes of the HKDF output. */
    private const val KEY_SIZE: Int = 32

    private val LABEL: ByteArray = "calendite/relay-slot/v1".encodeToByteArray()
    private val INFO: ByteArray = "relay-slot".encodeToByteArray()
}
