// Stand-in for the org.layeredencryption crypto library: its byte and text helpers (lowercase hex,
// strict UTF-8 decoding).
package org.layeredencryption

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Lowercase hex, two characters per byte, no separators. */
fun ByteArray.toHexString(): String {
    val out = StringBuilder(size * 2)
    for (byte in this) {
        val value = byte.toInt() and 0xFF
        out.append(HEX_DIGITS[value ushr 4]).append(HEX_DIGITS[value and 0x0F])
    }
    return out.toString()
}

private const val HEX_DIGITS = "0123456789abcdef"

/** Decodes UTF-8, throwing on any malformed or unmappable input instead of replacing it. */
fun decodeUtf8Strict(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
