// Stand-in for the org.layeredencryption crypto library: hands a provider's randomness to the
// BouncyCastle generators, so all key material comes from CryptoProvider.randomBytes.
package org.layeredencryption

import java.security.SecureRandom

/** A [SecureRandom] whose bytes all come from [provider]. */
internal class ProviderRandom(private val provider: CryptoProvider) : SecureRandom() {
    override fun nextBytes(bytes: ByteArray) {
        provider.randomBytes(bytes.size).copyInto(bytes)
    }

    override fun generateSeed(numBytes: Int): ByteArray = provider.randomBytes(numBytes)
}
