// Stand-in for the org.layeredencryption crypto library: what a pairing code derives. The
// rendezvous id is public (a labelled SHA-256 of the code); the code secret is an HKDF of the code
// under another label, so the id tells nothing about it.
package org.layeredencryption.pairing

import org.layeredencryption.CryptoProvider

/** The public meeting point of a pairing. */
object Rendezvous {
    private val LABEL = "layeredencryption/pairing/rendezvous/v1".encodeToByteArray()

    /** The 32-byte rendezvous id of [canonicalCode]. */
    fun id(provider: CryptoProvider, canonicalCode: String): ByteArray =
        provider.sha256(LABEL + canonicalCode.encodeToByteArray())
}

/** The secret side of a pairing code. */
object Handshake {
    private val LABEL = "layeredencryption/pairing/code-secret/v1".encodeToByteArray()

    /** The 32-byte secret both holders of [canonicalCode] derive. */
    fun codeSecret(provider: CryptoProvider, canonicalCode: String): ByteArray =
        provider.hkdfSha256(canonicalCode.encodeToByteArray(), null, LABEL, 32)
}
