/*
 * Converts envelope bodies to one byte array and back: encode writes each body after its four-byte
 * big-endian length, and decode reads each length, then deserialises that many bytes into a
 * LaneEnvelope, throwing RelayException when a header or body runs past the end.
 */
package com.ralrazo.sharing.relay

import org.layeredencryption.envelope.LaneEnvelope

/**
 * Length-prefixed framing for envelope batches. Each frame is `u32 BE length || bytes`,
 * frames follow each other with no separator.
 */
object RelayFraming {
    fun encode(bodies: List<ByteArray>): ByteArray {
        // Each frame costs four header bytes plus its body, so bodies of 3 and 5 bytes give 16.
        val total = bodies.sumOf { 4 + it.size }
        val out = ByteArray(total)
        var off = 0
        for (b in bodies) {
            out[off] = (b.size ushr 24).toByte()
            out[off + 1] = (b.size ushr 16).toByte()
            out[off + 2] = (b.size ushr 8).toByte()
            out[off + 3] = b.size.toByte()
            b.copyInto(out, off + 4)
            off += 4 + b.size
        }
        return out
    }

    fun decode(batch: ByteArray): List<LaneEnvelope> {
        val out = mutableListOf<LaneEnvelope>()
        var i = 0
        while (i < batch.size) {
            if (i + 4 > batch.size) throw RelayException("truncated frame header")
            val len = ((batch[i].toInt() and 0xff) shl 24) or
                ((batch[i + 1].toInt() and 0xff) shl 16) or
                ((batch[i + 2].toInt() and 0xff) shl 8) or
                (batch[i + 3].toInt() and 0xff)
            i += 4
            // A set top header bit makes len negative; comparing against batch.size - i avoids
            // overflowing i + len.
            if (len < 0 || len > batch.size - i) throw RelayException("truncated frame body")
            out += LaneEnvelope.deserialise(batch.copyOfRange(i, i + len))
            i += len
        }
        return out
    }
}
