// Stand-in for the org.layeredencryption crypto library: a device's public identity, its hybrid
// signing key and X-Wing key under a suite, self-signed with the signing key. Serialised as a
// frame: format byte 1, suite id byte, signing key, X-Wing key, binding signature.
package org.layeredencryption.identity

import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.HybridSignature

/** A device's public keys and the signature that binds them together. */
class DeviceIdentity(
    val suiteId: Int,
    val signingPublicKey: ByteArray,
    val xWingPublicKey: ByteArray,
    private val bindingSignature: ByteArray,
) {
    /** Whether the signing key signed this identity's suite and keys. */
    fun verifyBinding(provider: CryptoProvider): Boolean =
        HybridSignature.verify(
            provider,
            signingPublicKey,
            bindingMessage(suiteId, signingPublicKey, xWingPublicKey),
            bindingSignature,
        )

    fun serialise(): ByteArray =
        FrameWriter()
            .putByte(FORMAT)
            .putByte(suiteId)
            .putBytes(signingPublicKey)
            .putBytes(xWingPublicKey)
            .putBytes(bindingSignature)
            .toByteArray()

    companion object {
        private const val FORMAT = 1
        private val BINDING_LABEL = "layeredencryption/device-identity/v1".encodeToByteArray()

        /** Reads [serialise]'s bytes back exactly; anything else throws [CryptoException]. */
        fun deserialise(bytes: ByteArray): DeviceIdentity {
            val reader = FrameReader(bytes)
            if (reader.readByte() != FORMAT) throw CryptoException("Unknown device identity format")
            val identity = DeviceIdentity(reader.readByte(), reader.readBytes(), reader.readBytes(), reader.readBytes())
            if (reader.hasRemaining()) throw CryptoException("Trailing bytes after a device identity")
            return identity
        }

        /** A new identity for these keys, signed with [signingPrivateKey]. */
        internal fun signed(
            provider: CryptoProvider,
            suiteId: Int,
            signingPublicKey: ByteArray,
            signingPrivateKey: ByteArray,
            xWingPublicKey: ByteArray,
        ): DeviceIdentity {
            val signature = HybridSignature.sign(
                provider,
                signingPrivateKey,
                bindingMessage(suiteId, signingPublicKey, xWingPublicKey),
            )
            return DeviceIdentity(suiteId, signingPublicKey, xWingPublicKey, signature)
        }

        private fun bindingMessage(suiteId: Int, signingPublicKey: ByteArray, xWingPublicKey: ByteArray): ByteArray =
            FrameWriter()
                .putBytes(BINDING_LABEL)
                .putByte(suiteId)
                .putBytes(signingPublicKey)
                .putBytes(xWingPublicKey)
                .toByteArray()
    }
}
