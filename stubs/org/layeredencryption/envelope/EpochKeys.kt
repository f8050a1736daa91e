// Stand-in for the org.layeredencryption crypto library: a calendar's 32-byte keys by epoch, the
// first epoch 0. Serialised as a frame: format byte 1, then per epoch in ascending order its
// 4-byte big-endian number and its key.
package org.layeredencryption.envelope

import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter

/** An immutable ring of keys by epoch; never empty, the highest epoch is [current]. */
class EpochKeys private constructor(private val keys: Map<Int, ByteArray>) {
    /** Every held epoch, oldest first. */
    val epochs: List<Int> = keys.keys.sorted()

    val current: Int get() = epochs.last()

    val currentKey: ByteArray get() = keys.getValue(current).copyOf()

    /** The key of [epoch], or null when it is not held. */
    operator fun get(epoch: Int): ByteArray? = keys[epoch]?.copyOf()

    /** This ring plus [key] as epoch [current] + 1. */
    fun withNextEpoch(key: ByteArray): EpochKeys = of(keys + (current + 1 to key))

    fun serialise(): ByteArray {
        val writer = FrameWriter().putByte(FORMAT)
        for (epoch in epochs) writer.putBytes(epoch.toBigEndian()).putBytes(keys.getValue(epoch))
        return writer.toByteArray()
    }

    companion object {
        private const val FORMAT = 1
        private const val KEY_SIZE = 32

        /** A ring holding [key] as epoch 0. */
        fun founding(key: ByteArray): EpochKeys = of(mapOf(0 to key))

        /** A ring of these epochs; throws unless it is non-empty with non-negative epochs and 32-byte keys. */
        fun of(keys: Map<Int, ByteArray>): EpochKeys {
            require(keys.isNotEmpty()) { "No epoch keys" }
            for ((epoch, key) in keys) {
                require(epoch >= 0) { "Negative epoch $epoch" }
                require(key.size == KEY_SIZE) { "Epoch $epoch key is ${key.size} bytes, not $KEY_SIZE" }
            }
            return EpochKeys(keys.mapValues { it.value.copyOf() })
        }

        /** Reads [serialise]'s bytes; null for anything else. */
        fun deserialise(bytes: ByteArray): EpochKeys? = runCatching {
            val reader = FrameReader(bytes)
            require(reader.readByte() == FORMAT) { "Unknown epoch keys format" }
            val keys = LinkedHashMap<Int, ByteArray>()
            while (reader.hasRemaining()) {
                val number = reader.readBytes()
                require(number.size == 4) { "Bad epoch number" }
                val epoch = number.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
                require(keys.put(epoch, reader.readBytes()) == null) { "Epoch $epoch repeated" }
            }
            of(keys)
        }.getOrNull()
    }
}

internal fun Int.toBigEndian(): ByteArray =
    byteArrayOf((this ushr 24).toByte(), (this ushr 16).toByte(), (this ushr 8).toByte(), toByte())
