package com.ralrazo.sharing.relay

import org.layeredencryption.Cascade
import org.layeredencryption.CryptoProvider
import org.layeredencryption.pairing.Handshake

/**
 * The sealed pairing SIGNALLING envelope.
 *
 * Signalling blobs are sealed under a key derived from the invite code via [Handshake.codeSecret],
 * with the rendezvous and blob name bound in as associated data.
 */
object SignallingSeal {

    private const val SIGNALLING_LABEL = "calendite/web-link/v1/signalling"

    private const val KEY_SIZE = 32

    /** The 32-byte signalling key for this code, in the exchange's one canonical form. */
    fun keyFor(provider: CryptoProvider, canonicalCode: String): ByteArray {
        // Both sides must pass the same canonical code, or the derived keys differ and every open
        // fails.
        val secret = Handshake.codeSecret(provider, canonicalCode)
        // No salt is passed; the label alone separates this key from other keys derived from the
        // same code secret.
        return provider.hkdfSha256(secret, null, SIGNALLING_LABEL.encodeToByteArray(), KEY_SIZE)
    }

    /** Seals a signalling blob under the current code key. */
    fun seal(
        provider: CryptoProvider,
        key: ByteArray,
        rendezvous: String,
        name: String,
        plaintext: ByteArray,
    ): ByteArray = Cascade.seal(provider, key, plaintext, aadFor(rendezvous, name))

    /** Opens a signalling blob sealed by [seal] for the same rendezvous and name. */
    fun open(
        provider: CryptoProvider,
        key: ByteArray,
        rendezvous: String,
        name: String,
        blob: ByteArray,
    ): ByteArray = Cascade.open(provider, key, blob, aadFor(rendezvous, name))

    /**
     * A blob opens only with the rendezvous and name it was sealed for, so it cannot be moved to
     * another slot.
     */
    private fun aadFor(rendezvous: String, name: String): ByteArray =
        "$rendezvous/$name".encodeToByteArray()
}
