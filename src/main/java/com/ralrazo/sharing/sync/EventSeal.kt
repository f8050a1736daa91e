package com.ralrazo.sharing.sync

import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.WrappedKeys
import org.layeredencryption.suite.SuiteRegistry

/**
 * Sealing one event for a set of devices.
 *
 *     [marker][version][u32-be wrapped length][wrapped keys][nonce][body]
 *
 * The calendar and its owner are bound into the AAD, so a blob replayed on
 * another calendar or owner will not open.
 */
object EventSeal {
    private val MARKER: Byte = 0xC2.toByte()
    private const val VERSION: Byte = 1
    private const val NONCE_BYTES = 12
    private const val HEADER_BYTES = 6

    /** Tells a sealed payload apart by its first byte, without use of a key. */
    fun isSealed(bytes: ByteArray): Boolean = bytes.size > HEADER_BYTES && bytes[0] == MARKER

    /** Seals for exactly these [readers]. */
    fun seal(
        provider: CryptoProvider,
        readers: List<DeviceIdentity>,
        calendarId: String,
        owner: String,
        op: ByteArray,
    ): ByteArray {
        // Without readers the event key would be wrapped for no one, and the blob could never be
        // opened.
        require(readers.isNotEmpty()) { "An event sealed for nobody" }
        val eventKey = provider.randomBytes(32)
        // The suite is taken from the first reader and used to wrap the key for every reader.
        val suite = SuiteRegistry.require(readers.first().suiteId)
        val wrapped = WrappedKeys.wrapFor(provider, suite, readers, eventKey)
        val nonce = provider.randomBytes(NONCE_BYTES)
        val body = provider.aes256GcmSeal(eventKey, nonce, op, aad(calendarId, owner))
        val header = ByteArray(HEADER_BYTES).also { out ->
            out[0] = MARKER
            out[1] = VERSION
            // The wrapped length is written big-endian in four bytes. For example, 300 bytes is
            // written as 00 00 01 2C.
            out[2] = (wrapped.size ushr 24).toByte()
            out[3] = (wrapped.size ushr 16).toByte()
            out[4] = (wrapped.size ushr 8).toByte()
            out[5] = wrapped.size.toByte()
        }
        return header + wrapped + nonce + body
    }

    /** Opens, or `null` when the event was not sealed for this device. */
    fun open(
        provider: CryptoProvider,
        self: DeviceKeys,
        calendarId: String,
        owner: String,
        sealed: ByteArray,
    ): ByteArray? {
        // A wrong marker, an unknown version or a truncated header throws CryptoException here
        // rather than returning null.
        val wrappedLength = wrappedLength(sealed)
        val wrapped = sealed.copyOfRange(HEADER_BYTES, HEADER_BYTES + wrappedLength)
        val suite = SuiteRegistry.require(self.identity.suiteId)
        // A null here means no key in the blob was wrapped for this device, so the body is never
        // touched.
        val eventKey = WrappedKeys.unwrapFor(provider, suite, wrapped, self) ?: return null
        val nonceStart = HEADER_BYTES + wrappedLength
        val nonce = sealed.copyOfRange(nonceStart, nonceStart + NONCE_BYTES)
        val body = sealed.copyOfRange(nonceStart + NONCE_BYTES, sealed.size)
        return provider.aes256GcmOpen(eventKey, nonce, body, aad(calendarId, owner))
    }

    /**
     * The recipients the event is sealed for; empty when the header
     * cannot be read.
     */
    fun readersOf(sealed: ByteArray, suiteOf: DeviceIdentity): Set<String> {
        // Only a failure to read the header turns into an empty set. The suite comes from the
        // caller, not from the blob.
        val wrappedLength = runCatching { wrappedLength(sealed) }.getOrElse { return emptySet() }
        val wrapped = sealed.copyOfRange(HEADER_BYTES, HEADER_BYTES + wrappedLength)
        return WrappedKeys.recipientsOf(SuiteRegistry.require(suiteOf.suiteId), wrapped).toSet()
    }

    private fun wrappedLength(sealed: ByteArray): Int {
        if (!isSealed(sealed) || sealed[1] != VERSION) {
            throw CryptoException("Not an event seal this build reads")
        }
        val length = ((sealed[2].toInt() and 0xFF) shl 24) or
            ((sealed[3].toInt() and 0xFF) shl 16) or
            ((sealed[4].toInt() and 0xFF) shl 8) or
            (sealed[5].toInt() and 0xFF)
        // Int is signed, so a first length byte of 0x80 or more reads as negative. The second
        // check ensures that the header, the wrapped keys and the nonce all fit inside the blob.
        if (length < 0 || HEADER_BYTES + length + NONCE_BYTES > sealed.size) {
            throw CryptoException("A truncated event seal")
        }
        return length
    }

    /**
     * The zero byte keeps the two fields apart, so "ab"+"c" and "a"+"bc" do not give the same AAD.
     */
    private fun aad(calendarId: String, owner: String): ByteArray =
        LABEL + calendarId.encodeToByteArray() + SEPARATOR + owner.encodeToByteArray()

    /**
     * Changing this label changes the AAD, so existing seals would no longer open.
     */
    private val LABEL = "calendite/event-seal/v1".encodeToByteArray()
    private val SEPARATOR = byteArrayOf(0)
}
