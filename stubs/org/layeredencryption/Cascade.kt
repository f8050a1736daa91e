// Stand-in for the org.layeredencryption crypto library: the cascade AEAD, AES-256-GCM inside
// ChaCha20-Poly1305. Each seal draws a fresh 16-byte salt; HKDF over the key and salt gives both
// layers' keys and nonces. Blob = salt ‖ ChaCha20-Poly1305(AES-256-GCM(payload)), both layers
// bound to the aad, so the overhead is always 16 + 16 + 16 = 48 bytes.
package org.layeredencryption

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Two-layer authenticated encryption under one 32-byte key. */
object Cascade {
    private const val SALT = 16
    private const val TAG = 16
    private val INFO = "layeredencryption/cascade/v1".encodeToByteArray()

    fun seal(provider: CryptoProvider, key: ByteArray, payload: ByteArray, aad: ByteArray): ByteArray {
        val salt = provider.randomBytes(SALT)
        val layers = Layers(provider, key, salt)
        val inner = provider.aes256GcmSeal(layers.innerKey, layers.innerNonce, payload, aad)
        return salt + chaCha(Cipher.ENCRYPT_MODE, layers, inner, aad)
    }

    /** Reverse of [seal]; a wrong key or aad, or any tampering, is a [CryptoException]. */
    fun open(provider: CryptoProvider, key: ByteArray, blob: ByteArray, aad: ByteArray): ByteArray {
        if (blob.size < SALT + 2 * TAG) throw CryptoException("Too short to be a cascade blob")
        val layers = Layers(provider, key, blob.copyOfRange(0, SALT))
        val inner = chaCha(Cipher.DECRYPT_MODE, layers, blob.copyOfRange(SALT, blob.size), aad)
        return provider.aes256GcmOpen(layers.innerKey, layers.innerNonce, inner, aad)
    }

    private fun chaCha(mode: Int, layers: Layers, input: ByteArray, aad: ByteArray): ByteArray =
        try {
            Cipher.getInstance("ChaCha20-Poly1305").run {
                init(mode, SecretKeySpec(layers.outerKey, "ChaCha20"), IvParameterSpec(layers.outerNonce))
                updateAAD(aad)
                doFinal(input)
            }
        } catch (failure: Exception) {
            throw CryptoException("ChaCha20-Poly1305 failed", failure)
        }

    /** Per-blob keys and nonces of both layers. */
    private class Layers(provider: CryptoProvider, key: ByteArray, salt: ByteArray) {
        init {
            if (key.size != 32) throw CryptoException("The cascade needs a 32-byte key, got ${key.size}")
        }

        private val material = provider.hkdfSha256(key, salt, INFO, 32 + 12 + 32 + 12)
        val innerKey: ByteArray = material.copyOfRange(0, 32)
        val innerNonce: ByteArray = material.copyOfRange(32, 44)
        val outerKey: ByteArray = material.copyOfRange(44, 76)
        val outerNonce: ByteArray = material.copyOfRange(76, 88)
    }
}
