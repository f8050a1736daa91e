/*
 * Seals and opens operation bytes with AES-256-GCM under a key derived from the calendar key. The
 * output is a marker byte, a version byte, a four-byte big-endian epoch, a 12-byte random nonce
 * and then the ciphertext. seal writes that header and binds the calendar, owner and epoch into
 * the associated data. open reads the epoch back from the header and rebuilds the same associated
 * data, so a changed epoch, calendar or owner makes authentication fail.
 */
package com.ralrazo.sharing.sync

import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider

/**
 * A seal over a mutation operation, keyed by the calendar rather than by a pair of members, and
 * carrying the epoch of the calendar key it was sealed under.
 *
 * The nonce is random per message. The envelope covers the calendar, the author and the epoch as
 * associated data, so none of them can be relabelled in transit.
 */
object CalendarSeal {

    private val MARKER: Byte = 0xC1.toByte()
    private const val VERSION: Byte = 0x01
    private const val NONCE_BYTES = 12
    /**
     * The header is 18 bytes long, so the ciphertext starts at offset 18.
     */
    private const val HEADER_BYTES = 1 + 1 + 4 + NONCE_BYTES // marker, version, epoch, nonce

    /**
     * Requires at least one byte past the 18-byte header and does not check the version byte.
     */
    fun isSealed(bytes: ByteArray): Boolean =
        bytes.size > HEADER_BYTES && bytes[0] == MARKER

    fun epochOf(sealed: ByteArray): Int {
        var epoch = 0
        // Reads bytes 2 to 5 most significant first, so 00 00 01 02 gives 258.
        for (i in 0 until 4) epoch = (epoch shl 8) or (sealed[2 + i].toInt() and 0xFF)
        return epoch
    }

    fun seal(
        provider: CryptoProvider,
        calendarKey: ByteArray,
        calendarId: String,
        owner: String,
        epoch: Int,
        op: ByteArray,
    ): ByteArray {
        val key = calendarKey.sealKey(provider)
        val nonce = provider.randomBytes(NONCE_BYTES)
        val header = ByteArray(6)
        header[0] = MARKER
        header[1] = VERSION
        // Writes the epoch most significant byte first; a negative epoch keeps its
        // two's-complement bits, and epochOf reads it back unchanged.
        for (i in 0 until 4) header[2 + i] = (epoch ushr (24 - 8 * i)).toByte()
        val ciphertext = provider.aes256GcmSeal(key, nonce, op, aad(calendarId, owner, epoch))
        return header + nonce + ciphertext
    }

    fun open(
        provider: CryptoProvider,
        calendarKey: ByteArray,
        calendarId: String,
        owner: String,
        sealed: ByteArray,
    ): ByteArray {
        if (!(isSealed(sealed) && sealed[1] == VERSION)) throw CryptoException("Not a calendar seal this build reads")
        val epoch = epochOf(sealed)
        val nonce = sealed.copyOfRange(6, HEADER_BYTES)
        val ciphertext = sealed.copyOfRange(HEADER_BYTES, sealed.size)
        val key = calendarKey.sealKey(provider)
        return provider.aes256GcmOpen(key, nonce, ciphertext, aad(calendarId, owner, epoch))
    }

    /** Derives the seal key from the shared calendar key under a fixed label. */
    private fun ByteArray.sealKey(provider: CryptoProvider): ByteArray =
        provider.hkdfSha256(this, null, LABEL, 32)

    private fun aad(calendarId: String, owner: String, epoch: Int): ByteArray =
        LABEL + calendarId.encodeToByteArray() + SEP + owner.encodeToByteArray() + SEP + epoch.toString().encodeToByteArray()

    private val LABEL = "calendite/calendar-seal/v1".encodeToByteArray()
    private val SEP = byteArrayOf(0)
}
