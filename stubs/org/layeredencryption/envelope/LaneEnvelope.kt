// Stand-in for the org.layeredencryption crypto library: the lane envelope, version 3. A plaintext
// sealed with AES-256-GCM (random 12-byte nonce) under a key derived by HKDF from the epoch key,
// with the header (version, context id, lane, seq, epoch) as associated data. Serialised as a
// frame: version byte, context id, lane, 4-byte big-endian seq and epoch, nonce, ciphertext.
package org.layeredencryption.envelope

import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.decodeUtf8Strict

/** One sealed entry of a lane: the header in clear, the payload sealed under the epoch's key. */
class LaneEnvelope private constructor(
    val version: Int,
    val contextId: String,
    val lane: String,
    val seq: Int,
    val epoch: Int,
    private val nonce: ByteArray,
    /** The AES-256-GCM ciphertext and tag. */
    val ciphertext: ByteArray,
) {
    /** The plaintext, sealed under `keys[epoch]`; a missing epoch or failed check is a [CryptoException]. */
    fun openWithoutReplayProtection(provider: CryptoProvider, keys: EpochKeys): ByteArray {
        if (version != VERSION) throw CryptoException("Unknown envelope version $version")
        val epochKey = keys[epoch] ?: throw CryptoException("No key for epoch $epoch")
        return provider.aes256GcmOpen(subkey(provider, epochKey), nonce, ciphertext, header())
    }

    /** The header, then the nonce and the ciphertext as two more fields. */
    fun serialise(): ByteArray = header() + FrameWriter().putBytes(nonce).putBytes(ciphertext).toByteArray()

    /** The associated data: everything in the header. */
    private fun header(): ByteArray =
        FrameWriter()
            .putByte(version)
            .putBytes(contextId.encodeToByteArray())
            .putBytes(lane.encodeToByteArray())
            .putBytes(seq.toBigEndian())
            .putBytes(epoch.toBigEndian())
            .toByteArray()

    companion object {
        private const val VERSION = 3
        private const val NONCE_SIZE = 12
        private val SUBKEY_LABEL = "layeredencryption/lane-envelope/v3".encodeToByteArray()

        /** Seals [plaintext] under `keys.currentKey`, at epoch `keys.current`, with the caller's [seq]. */
        fun seal(
            provider: CryptoProvider,
            keys: EpochKeys,
            contextId: String,
            lane: String,
            seq: Int,
            plaintext: ByteArray,
        ): LaneEnvelope {
            val nonce = provider.randomBytes(NONCE_SIZE)
            val unsealed = LaneEnvelope(VERSION, contextId, lane, seq, keys.current, nonce, ByteArray(0))
            val ciphertext = provider.aes256GcmSeal(subkey(provider, keys.currentKey), nonce, plaintext, unsealed.header())
            return LaneEnvelope(VERSION, contextId, lane, seq, keys.current, nonce, ciphertext)
        }

        /** Reads [serialise]'s bytes back exactly; anything else throws [CryptoException]. */
        fun deserialise(bytes: ByteArray): LaneEnvelope {
            val reader = FrameReader(bytes)
            val envelope = LaneEnvelope(
                version = reader.readByte(),
                contextId = decodeUtf8Strict(reader.readBytes()),
                lane = decodeUtf8Strict(reader.readBytes()),
                seq = reader.readInt(),
                epoch = reader.readInt(),
                nonce = reader.readBytes(),
                ciphertext = reader.readBytes(),
            )
            if (envelope.nonce.size != NONCE_SIZE) throw CryptoException("Bad envelope nonce")
            if (reader.hasRemaining()) throw CryptoException("Trailing bytes after an envelope")
            return envelope
        }

        private fun subkey(provider: CryptoProvider, epochKey: ByteArray): ByteArray =
            provider.hkdfSha256(epochKey, null, SUBKEY_LABEL, 32)

        private fun FrameReader.readInt(): Int {
            val bytes = readBytes()
            if (bytes.size != 4) throw CryptoException("Bad envelope number")
            return bytes.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
        }
    }
}
