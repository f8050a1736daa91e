package com.ralrazo.sharing.webunlock

import org.layeredencryption.Cascade
import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPair
import org.layeredencryption.XWing
import org.layeredencryption.toHexString

/**
 * Browser read-access ceremony: key generation, link sealing, grants and
 * storage key wrapping.
 */
object WebUnlock {
    /** Part names used by the unlock exchange. */
    const val LINK_KEY = "unlock-key"
    const val REQUEST = "unlock-request"
    const val GRANT = "grant"

    const val KEY_SIZE = 32
    const val SESSION_ID_BYTES = 16

    /**
     * Changing any of these labels changes the derived key or the bound data, so blobs made under
     * the old label no longer open.
     */
    private const val LINK_LABEL = "calendite/web-unlock/v1/link"
    private const val SESSION_LABEL = "calendite/web-unlock/v1/session/"
    private const val GRANT_LABEL = "calendite/web-unlock/v1/grant/"
    private const val STORAGE_ROOT_LABEL = "calendite/web-unlock/v1/storage-root"
    private const val COMMITMENT_BYTES = 16

    fun newKey(provider: CryptoProvider): ByteArray =
        provider.randomBytes(KEY_SIZE)

    /**
     * 16 random bytes give 32 hex chars, the length UnlockRequest requires.
     */
    fun newSessionId(provider: CryptoProvider): String =
        provider.randomBytes(SESSION_ID_BYTES).toHexString()

    /** Rendezvous id derived from the session id; both ends can compute it. */
    fun sessionRendezvous(provider: CryptoProvider, sessionId: String): String =
        provider.sha256((SESSION_LABEL + sessionId).encodeToByteArray()).toHexString()

    /**
     * A fresh pair is made per request. Its secret key must be kept for openGrant.
     */
    fun oneTimeKeyPair(provider: CryptoProvider): KeyPair =
        XWing.generateKeyPair(provider)

    /**
     * Commitment to the one-time X-Wing public key: the first 16 bytes of its
     * SHA-256 hash, hex encoded.
     */
    fun commitment(provider: CryptoProvider, oneTimePublicKey: ByteArray): String =
        provider.sha256(oneTimePublicKey)
            .copyOfRange(0, COMMITMENT_BYTES)
            .toHexString()

    /**
     * Seals the unlock key under a key derived from the master key, bound to
     * the rendezvous id.
     */
    fun sealForLink(
        provider: CryptoProvider,
        masterKey: ByteArray,
        rendezvous: String,
        unlockKey: ByteArray,
    ): ByteArray = Cascade.seal(
        provider,
        linkKey(provider, masterKey),
        unlockKey,
        linkAad(rendezvous),
    )

    /** Reverse of [sealForLink]: recover the unlock key from a sealed blob. */
    fun openFromLink(
        provider: CryptoProvider,
        masterKey: ByteArray,
        rendezvous: String,
        blob: ByteArray,
    ): ByteArray = Cascade.open(
        provider,
        linkKey(provider, masterKey),
        blob,
        linkAad(rendezvous),
    )

    /**
     * There is no salt and the info is fixed, so every rendezvous gets the same link key. The
     * rendezvous is bound only through linkAad.
     */
    private fun linkKey(provider: CryptoProvider, masterKey: ByteArray): ByteArray =
        provider.hkdfSha256(
            masterKey,
            null,
            LINK_LABEL.encodeToByteArray(),
            KEY_SIZE,
        )

    /**
     * This yields "<rendezvous>/unlock-key", so a blob sealed for one rendezvous does not open
     * under another.
     */
    private fun linkAad(rendezvous: String): ByteArray =
        "$rendezvous/$LINK_KEY".encodeToByteArray()

    /**
     * Encapsulates to the one-time public key and seals the unlock key; the
     * result is the KEM ciphertext followed by the sealed blob.
     */
    fun sealGrant(
        provider: CryptoProvider,
        oneTimePublicKey: ByteArray,
        sessionId: String,
        unlockKey: ByteArray,
    ): ByteArray {
        val encapsulation = XWing.encapsulate(provider, oneTimePublicKey)
        val sealed = try {
            Cascade.seal(
                provider,
                encapsulation.sharedSecret,
                unlockKey,
                grantAad(sessionId),
            )
        } finally {
            // The shared secret is wiped in finally, even when seal throws.
            encapsulation.sharedSecret.fill(0)
        }
        // The ciphertext must come first, because openGrant splits at its fixed 1120 bytes.
        return encapsulation.ciphertext + sealed
    }

    fun openGrant(
        provider: CryptoProvider,
        oneTimeSecretKey: ByteArray,
        sessionId: String,
        blob: ByteArray,
    ): ByteArray {
        // 1120 is the size of the X-Wing ciphertext at the start of the grant
        require(blob.size > 1120) { "Grant too short" }
        // For example, a 1200-byte grant splits into 1120 KEM bytes and 80 sealed bytes.
        val encapsulationCiphertext = blob.copyOfRange(0, 1120)
        val sealed = blob.copyOfRange(1120, blob.size)
        val shared = XWing.decapsulate(provider, oneTimeSecretKey, encapsulationCiphertext)
        return try {
            // The secret is wiped in finally whether open succeeds or throws.
            Cascade.open(provider, shared, sealed, grantAad(sessionId))
        } finally {
            shared.fill(0)
        }
    }

    /**
     * GRANT_LABEL ends in "/", so a grant sealed for one session id fails to open under another.
     */
    private fun grantAad(sessionId: String): ByteArray =
        (GRANT_LABEL + sessionId).encodeToByteArray()

    /** Seals the storage root key under the unlock key. */
    fun wrapStorageKey(
        provider: CryptoProvider,
        unlockKey: ByteArray,
        storageRootKey: ByteArray,
    ): ByteArray = Cascade.seal(
        provider,
        unlockKey,
        storageRootKey,
        STORAGE_ROOT_LABEL.encodeToByteArray(),
    )

    /**
     * The label must match wrapStorageKey exactly or opening fails.
     */
    fun unwrapStorageKey(
        provider: CryptoProvider,
        unlockKey: ByteArray,
        wrapped: ByteArray,
    ): ByteArray = Cascade.open(
        provider,
        unlockKey,
        wrapped,
        STORAGE_ROOT_LABEL.encodeToByteArray(),
    )
}
