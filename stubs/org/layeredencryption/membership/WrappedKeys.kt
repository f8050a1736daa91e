// Stand-in for the outside library's org.layeredencryption.membership.WrappedKeys: hands one
// 32-byte key to a list of devices. For each recipient it X-Wing-encapsulates to the device's
// X-Wing key, derives a one-time key-encryption key with HKDF and seals the key with AES-256-GCM.
// Recipients' signing keys stay readable in clear, so who a blob is for can be told without keys.
package org.layeredencryption.membership

import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.XWing
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.suite.Suite
import org.layeredencryption.toHexString

/**
 * A key wrapped for several devices.
 *
 *     [format] then per recipient: [signing key][X-Wing ciphertext][sealed key]
 *
 * each field framed by [FrameWriter.putBytes].
 */
object WrappedKeys {
    private const val FORMAT = 1
    private val LABEL = "layeredencryption/wrapped-keys/v1".encodeToByteArray()

    /** Each key-encryption key seals exactly one key, so a fixed nonce is never reused under it. */
    private val NONCE = ByteArray(12)

    /** Wraps [key] for each of [recipients]. */
    fun wrapFor(provider: CryptoProvider, suite: Suite, recipients: List<DeviceIdentity>, key: ByteArray): ByteArray {
        val out = FrameWriter().putByte(FORMAT)
        for (recipient in recipients) {
            val encapsulation = XWing.encapsulate(provider, recipient.xWingPublicKey)
            val kek = kek(provider, suite, encapsulation.sharedSecret, recipient.signingPublicKey)
            encapsulation.sharedSecret.fill(0)
            out.putBytes(recipient.signingPublicKey)
                .putBytes(encapsulation.ciphertext)
                .putBytes(provider.aes256GcmSeal(kek, NONCE, key, recipient.signingPublicKey))
        }
        return out.toByteArray()
    }

    /**
     * The key wrapped for [self], or null when the blob holds nothing for it or its part does not
     * open: nothing else ever comes out.
     */
    fun unwrapFor(provider: CryptoProvider, suite: Suite, wrapped: ByteArray, self: DeviceKeys): ByteArray? =
        try {
            val own = self.identity.signingPublicKey
            records(wrapped).firstOrNull { it.signingKey.contentEquals(own) }?.let { record ->
                val secret = XWing.decapsulate(provider, self.xWingPrivateKey, record.kemCiphertext)
                provider.aes256GcmOpen(kek(provider, suite, secret, own), NONCE, record.sealedKey, own)
            }
        } catch (_: Exception) {
            null
        }

    /** The recipients' signing keys as lowercase hex; empty when the blob cannot be read. */
    fun recipientsOf(suite: Suite, wrapped: ByteArray): Collection<String> =
        runCatching { records(wrapped).map { it.signingKey.toHexString() } }.getOrDefault(emptyList())

    private class Record(val signingKey: ByteArray, val kemCiphertext: ByteArray, val sealedKey: ByteArray)

    private fun records(wrapped: ByteArray): List<Record> {
        val reader = FrameReader(wrapped)
        require(reader.readByte() == FORMAT) { "Not a wrapped-keys blob" }
        val records = ArrayList<Record>()
        while (reader.hasRemaining()) records += Record(reader.readBytes(), reader.readBytes(), reader.readBytes())
        return records
    }

    /** The suite and the recipient's signing key are bound in, so a record moved to another recipient does not open. */
    private fun kek(provider: CryptoProvider, suite: Suite, sharedSecret: ByteArray, signingKey: ByteArray): ByteArray =
        provider.hkdfSha256(sharedSecret, null, FrameWriter().putBytes(LABEL).putByte(suite.id).putBytes(signingKey).toByteArray(), 32)
}
