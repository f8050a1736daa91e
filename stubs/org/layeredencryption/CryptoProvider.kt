// Stand-in for the org.layeredencryption crypto library: the provider of the primitives every
// other part builds on (randomness, SHA-256, HMAC, HKDF, AES-256-GCM, Ed25519). The JDK and
// BouncyCastle do the work.
package org.layeredencryption

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The primitives the library's higher-level parts are built from. */
interface CryptoProvider {
    /** [size] bytes from a cryptographically secure generator. */
    fun randomBytes(size: Int): ByteArray

    /** The 32-byte SHA-256 digest of [data]. */
    fun sha256(data: ByteArray): ByteArray

    /** The 32-byte HMAC-SHA256 of [data] under [key]. */
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    /** RFC 5869 HKDF-SHA256; a null [salt] stands for 32 zero bytes. */
    fun hkdfSha256(inputKeyMaterial: ByteArray, salt: ByteArray?, info: ByteArray, outputLength: Int): ByteArray

    /** AES-256-GCM with a 16-byte tag: returns ciphertext ‖ tag, without the nonce. */
    fun aes256GcmSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray

    /** Reverse of [aes256GcmSeal]; every failure is a [CryptoException]. */
    fun aes256GcmOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray

    /** A 64-byte Ed25519 signature from a 32-byte private seed. */
    fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray

    /** Whether [signature] is a valid Ed25519 signature; false, never a throw, on any bad input. */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
}

/** The provider over the JDK and BouncyCastle. */
class StandardCryptoProvider : CryptoProvider {
    private val random = SecureRandom()

    override fun randomBytes(size: Int): ByteArray = ByteArray(size).also { random.nextBytes(it) }

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    override fun hkdfSha256(
        inputKeyMaterial: ByteArray,
        salt: ByteArray?,
        info: ByteArray,
        outputLength: Int,
    ): ByteArray {
        require(outputLength in 0..255 * 32) { "HKDF output length out of range: $outputLength" }
        val pseudoRandomKey = hmacSha256(salt?.takeIf { it.isNotEmpty() } ?: ByteArray(32), inputKeyMaterial)
        val out = ByteArray(outputLength)
        var block = ByteArray(0)
        var filled = 0
        var counter = 1
        while (filled < outputLength) {
            block = hmacSha256(pseudoRandomKey, block + info + byteArrayOf(counter++.toByte()))
            val take = minOf(block.size, outputLength - filled)
            block.copyInto(out, filled, 0, take)
            filled += take
        }
        return out
    }

    override fun aes256GcmSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, aad)

    override fun aes256GcmOpen(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray {
        if (ciphertext.size < GCM_TAG_BYTES) throw CryptoException("Ciphertext shorter than the GCM tag")
        return gcm(Cipher.DECRYPT_MODE, key, nonce, ciphertext, aad)
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        if (key.size != 32) throw CryptoException("AES-256-GCM needs a 32-byte key, got ${key.size}")
        if (nonce.size != 12) throw CryptoException("AES-256-GCM needs a 12-byte nonce, got ${nonce.size}")
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BYTES * 8, nonce))
                updateAAD(aad)
                doFinal(input)
            }
        } catch (failure: Exception) {
            throw CryptoException("AES-256-GCM failed", failure)
        }
    }

    override fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        if (privateKey.size != 32) throw CryptoException("Ed25519 needs a 32-byte seed, got ${privateKey.size}")
        return Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(privateKey, 0))
            update(message, 0, message.size)
            generateSignature()
        }
    }

    override fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        return try {
            Ed25519Signer().run {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(message, 0, message.size)
                verifySignature(signature)
            }
        } catch (_: Exception) {
            false
        }
    }

    private companion object {
        const val GCM_TAG_BYTES = 16
    }
}
