// Stand-in for the org.layeredencryption crypto library: the X-Wing hybrid KEM (ML-KEM-768 +
// X25519), done by BouncyCastle. Public key 1216 bytes, secret key the 32-byte seed, ciphertext
// 1120 bytes, shared secret 32 bytes.
package org.layeredencryption

import org.bouncycastle.pqc.crypto.xwing.XWingKEMExtractor
import org.bouncycastle.pqc.crypto.xwing.XWingKEMGenerator
import org.bouncycastle.pqc.crypto.xwing.XWingKeyGenerationParameters
import org.bouncycastle.pqc.crypto.xwing.XWingKeyPairGenerator
import org.bouncycastle.pqc.crypto.xwing.XWingPrivateKeyParameters
import org.bouncycastle.pqc.crypto.xwing.XWingPublicKeyParameters

/** X-Wing key encapsulation. */
object XWing {
    /** What [encapsulate] gives: the [ciphertext] to send and the [sharedSecret] to keep. */
    class Encapsulation(val ciphertext: ByteArray, val sharedSecret: ByteArray)

    fun generateKeyPair(provider: CryptoProvider): KeyPair {
        val generator = XWingKeyPairGenerator()
        generator.init(XWingKeyGenerationParameters(ProviderRandom(provider)))
        val pair = generator.generateKeyPair()
        return KeyPair(
            (pair.public as XWingPublicKeyParameters).encoded,
            (pair.private as XWingPrivateKeyParameters).encoded,
        )
    }

    fun encapsulate(provider: CryptoProvider, publicKey: ByteArray): Encapsulation {
        val result = try {
            XWingKEMGenerator(ProviderRandom(provider)).generateEncapsulated(XWingPublicKeyParameters(publicKey))
        } catch (failure: Exception) {
            throw CryptoException("Not an X-Wing public key", failure)
        }
        return Encapsulation(result.encapsulation, result.secret)
    }

    /** The 32-byte shared secret [ciphertext] carries for [secretKey]. */
    fun decapsulate(provider: CryptoProvider, secretKey: ByteArray, ciphertext: ByteArray): ByteArray =
        try {
            XWingKEMExtractor(XWingPrivateKeyParameters(secretKey)).extractSecret(ciphertext)
        } catch (failure: Exception) {
            throw CryptoException("X-Wing decapsulation failed", failure)
        }
}
