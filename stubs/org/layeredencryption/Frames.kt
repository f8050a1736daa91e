// Stand-in for the org.layeredencryption crypto library: its frame channel and frame codec. A
// frame is a run of single bytes and length-prefixed byte strings (u32 big-endian length, then
// the bytes), read back in the order written.
package org.layeredencryption

import java.io.ByteArrayOutputStream

/** A two-way channel of whole frames. */
interface FrameChannel {
    suspend fun send(frame: ByteArray)

    suspend fun receive(): ByteArray

    fun close()
}

/** Builds a frame; the same calls always give the same bytes. */
class FrameWriter() {
    private val out = ByteArrayOutputStream()

    /** Appends one byte, 0..255. */
    fun putByte(value: Int): FrameWriter {
        require(value in 0..255) { "Not a byte: $value" }
        out.write(value)
        return this
    }

    /** Appends [bytes] behind their u32 big-endian length. */
    fun putBytes(bytes: ByteArray): FrameWriter {
        val size = bytes.size
        out.write(size ushr 24)
        out.write(size ushr 16)
        out.write(size ushr 8)
        out.write(size)
        out.write(bytes)
        return this
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}

/** Reads a frame built by [FrameWriter]; reading past the end throws [CryptoException]. */
class FrameReader(private val bytes: ByteArray) {
    private var position = 0

    /** The next byte, 0..255. */
    fun readByte(): Int {
        if (position >= bytes.size) throw CryptoException("Truncated frame")
        return bytes[position++].toInt() and 0xFF
    }

    /** The next length-prefixed byte string. */
    fun readBytes(): ByteArray {
        if (bytes.size - position < 4) throw CryptoException("Truncated frame")
        var size = 0L
        repeat(4) { size = (size shl 8) or (bytes[position++].toLong() and 0xFF) }
        if (size > bytes.size - position) throw CryptoException("Truncated frame")
        val start = position
        position += size.toInt()
        return bytes.copyOfRange(start, position)
    }

    fun hasRemaining(): Boolean = position < bytes.size
}
