// Stand-in for the org.layeredencryption crypto library: the hybrid signature, Ed25519 and
// ML-DSA-65 side by side, both of which must verify. Public key = Ed25519 (32) ‖ ML-DSA-65 (1952);
// private key = Ed25519 seed (32) ‖ ML-DSA-65 seed (32); signature = Ed25519 (64) ‖ ML-DSA-65
// (3309). BouncyCastle does the ML-DSA part.
package org.layeredencryption

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAKeyPairGenerator
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner

/** Ed25519 + ML-DSA-65 composite signatures. */
object HybridSignature {
    private const val CLASSICAL_PUBLIC = 32
    private const val CLASSICAL_SIGNATURE = 64
    private const val SEED = 32
    private const val PQ_PUBLIC = 1952
    private const val PQ_SIGNATURE = 3309
    private val PARAMETERS = MLDSAParameters.ml_dsa_65

    fun generateKeyPair(provider: CryptoProvider): KeyPair {
        val classicalSeed = provider.randomBytes(SEED)
        val classicalPublic = Ed25519PrivateKeyParameters(classicalSeed, 0).generatePublicKey().encoded
        val generator = MLDSAKeyPairGenerator()
        generator.init(MLDSAKeyGenerationParameters(ProviderRandom(provider), PARAMETERS))
        val pair = generator.generateKeyPair()
        val pqPrivate = pair.private as MLDSAPrivateKeyParameters
        val pqPublic = pair.public as MLDSAPublicKeyParameters
        return KeyPair(classicalPublic + pqPublic.encoded, classicalSeed + pqPrivate.seed)
    }

    /** A 3373-byte signature over [message] made with both halves of [privateKey]. */
    fun sign(provider: CryptoProvider, privateKey: ByteArray, message: ByteArray): ByteArray {
        if (privateKey.size != 2 * SEED) throw CryptoException("Not a hybrid private key")
        val classical = provider.ed25519Sign(privateKey.copyOfRange(0, SEED), message)
        val signer = MLDSASigner()
        val pqPrivate = MLDSAPrivateKeyParameters(PARAMETERS, privateKey.copyOfRange(SEED, 2 * SEED))
        signer.init(true, ParametersWithRandom(pqPrivate, ProviderRandom(provider)))
        signer.update(message, 0, message.size)
        return classical + signer.generateSignature()
    }

    /** True only when both halves verify; false, never a throw, on any bad input. */
    fun verify(provider: CryptoProvider, publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != CLASSICAL_PUBLIC + PQ_PUBLIC) return false
        if (signature.size != CLASSICAL_SIGNATURE + PQ_SIGNATURE) return false
        return try {
            val classical = provider.ed25519Verify(
                classicalPublic(publicKey),
                message,
                signature.copyOfRange(0, CLASSICAL_SIGNATURE),
            )
            val signer = MLDSASigner()
            signer.init(false, MLDSAPublicKeyParameters(PARAMETERS, publicKey.copyOfRange(CLASSICAL_PUBLIC, publicKey.size)))
            signer.update(message, 0, message.size)
            val postQuantum = signer.verifySignature(signature.copyOfRange(CLASSICAL_SIGNATURE, signature.size))
            classical && postQuantum
        } catch (_: Exception) {
            false
        }
    }

    /** The Ed25519 half of a hybrid public key. */
    fun classicalPublic(publicKey: ByteArray): ByteArray = publicKey.copyOfRange(0, CLASSICAL_PUBLIC)
}
