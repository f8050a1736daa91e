// Stand-in for the org.layeredencryption crypto library: a device's private keys beside its public
// identity. The signing key is a hybrid Ed25519 + ML-DSA-65 key, the X-Wing key is its 32-byte
// seed, and the X25519 identity key is a raw 32-byte scalar.
package org.layeredencryption.identity

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.layeredencryption.CryptoProvider
import org.layeredencryption.HybridSignature
import org.layeredencryption.KeyPair
import org.layeredencryption.XWing
import org.layeredencryption.suite.SuiteRegistry

/** A device's identity with the private keys behind it. */
class DeviceKeys(
    val identity: DeviceIdentity,
    val signingPrivateKey: ByteArray,
    val x25519IdentityPrivateKey: ByteArray,
    val xWingPrivateKey: ByteArray,
) {
    /** The hybrid signing key pair. */
    val signingKeyPair: KeyPair
        get() = KeyPair(identity.signingPublicKey, signingPrivateKey)

    companion object {
        /** Fresh keys of the current suite, with a self-signed identity. */
        fun generate(provider: CryptoProvider): DeviceKeys {
            val signing = HybridSignature.generateKeyPair(provider)
            val xWing = XWing.generateKeyPair(provider)
            val x25519 = X25519PrivateKeyParameters(provider.randomBytes(X25519PrivateKeyParameters.KEY_SIZE), 0).encoded
            val identity = DeviceIdentity.signed(
                provider,
                SuiteRegistry.CURRENT_ID,
                signing.publicKey,
                signing.privateKey,
                xWing.publicKey,
            )
            return DeviceKeys(identity, signing.privateKey, x25519, xWing.privateKey)
        }
    }
}
