package com.ralrazo.sharing.sync

import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.decodeUtf8Strict
import org.layeredencryption.envelope.EpochKeys

/**
 * The Calendar-key ring: every identity's keys this device can read the sealed
 * event bodies of.
 *
 * [own] is this device's keys. [held] is one RECEIVER [EpochKeys] PER MEMBER
 * this device holds a grant from: keyed by identity, NOT pooled, so a body is
 * only ever opened with the sender's own keys for its epoch.
 *
 * Immutable: a grant applied or the key rotated returns a new value.
 */
class CalendarKeyring(
    /** The device this ring belongs to. */
    val owner: String,
    /** This device's own keys. */
    val own: EpochKeys,
    /** Grant receivers, one [EpochKeys] per sending identity. */
    val held: Map<String, EpochKeys> = emptyMap(),
) {
    /** The key for [epoch] owned by [owner], or null when not held. */
    fun keyFor(owner: String, epoch: Int): ByteArray? {
        // This device's own keys are looked up only in own; withReceived never puts this owner's
        // keys into held.
        if (owner == this.owner) {
            return own[epoch]
        }
        return held[owner]?.let { keys -> keys[epoch] }
    }

    /** Whether the key for ([owner], [epoch]) is readable here. */
    fun holds(owner: String, epoch: Int): Boolean = keyFor(owner, epoch) != null

    /**
     * Only own advances an epoch; received grants in held carry over unchanged.
     */
    fun withOwnRotated(key: ByteArray): CalendarKeyring =
        CalendarKeyring(owner, own.withNextEpoch(key), held)

    /** Add one received key to the grant receiver for [owner]. */
    fun withReceived(owner: String, epoch: Int, key: ByteArray): CalendarKeyring {
        // Never our own key — our own keys enter through own only.
        if (owner == this.owner) return this
        val existing = held[owner]
        val updated = if (existing == null) {
            EpochKeys.of(mapOf(epoch to key))
        } else {
            // Rebuild the receiver from every epoch it already holds plus the new one.
            val merged = existing.epochs.associateWith { existing[it]!! } + (epoch to key)
            EpochKeys.of(merged) ?: EpochKeys.of(mapOf(epoch to key))
        }
        return CalendarKeyring(this.owner, own, held + (owner to updated))
    }

    /**
     * Canonical ring encoding (sorted so it is byte-stable):
     *   0x01 · utf8 owner · bytes own · per identity in sorted order:
     *   utf8 identity · bytes keyset
     */
    fun serialise(): ByteArray {
        val w = FrameWriter()
            .putByte(FORMAT)
            .putBytes(owner.encodeToByteArray())
            .putBytes(own.serialise())
        // Map order depends on how the ring was built, so sorting makes equal rings encode to the
        // same bytes.
        for ((identity, keys) in held.entries.sortedBy { it.key }) {
            w.putBytes(identity.encodeToByteArray()).putBytes(keys.serialise())
        }
        return w.toByteArray()
    }

    companion object {
        private const val FORMAT = 0x01

        /**
         * A wrong format byte, invalid UTF-8, a truncated frame or an unreadable keyset all yield
         * null rather than throwing.
         */
        fun deserialise(bytes: ByteArray): CalendarKeyring? = runCatching {
            val r = FrameReader(bytes)
            require(r.readByte().toInt() == FORMAT) { "Unknown keyring format" }
            val owner = decodeUtf8Strict(r.readBytes())
            val own = requireNotNull(EpochKeys.deserialise(r.readBytes()))
            val held = LinkedHashMap<String, EpochKeys>()
            // There is no count prefix, so held pairs are read until the input ends. A repeated
            // identity keeps its last keyset.
            while (r.hasRemaining()) {
                held[decodeUtf8Strict(r.readBytes())] = requireNotNull(EpochKeys.deserialise(r.readBytes()))
            }
            CalendarKeyring(owner, own, held)
        }.getOrNull()

        /** A fresh ring holding only this device's founding key. */
        fun founding(owner: String, key: ByteArray): CalendarKeyring =
            CalendarKeyring(owner, EpochKeys.founding(key))
    }
}
