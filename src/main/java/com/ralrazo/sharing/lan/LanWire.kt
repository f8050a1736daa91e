/*
 * Converts pairing-handshake messages and sync-phase messages to tagged byte frames and back. Each
 * encoder starts a FrameWriter with one tag byte and then appends fields with putBytes. The
 * matching decoder reads the same fields back with readBytes, in the same order, so any change to
 * an encoder's field order must be mirrored in its decoder. Decoders check the tag through expect
 * or expectSync, which throw before reading any field. Counts and numbers travel as decimal text
 * parsed with toInt, and map-shaped frames are written sorted by key.
 */
package com.ralrazo.sharing.lan

import com.ralrazo.sharing.sync.LaneSummary
import com.ralrazo.sharing.sync.SyncException
import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.envelope.LaneEnvelope
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.pairing.InviterComplete
import org.layeredencryption.pairing.InviterConfirm
import org.layeredencryption.pairing.InviterHello
import org.layeredencryption.pairing.JoinerResponse
import org.layeredencryption.pairing.PairingException

/**
 * Frame codec for the LAN pairing handshake and P2P sync, built on [FrameReader]/[FrameWriter].
 * Each frame leads with a tag byte; mismatched tags fail-fast with a typed [PairingException]
 * (or [SyncException] for the sync phase) carrying the offending tag.
 *
 * Pairing tags occupy 1..5; sync tags occupy 10..15.
 */
object LanWire {

    // ---- Pairing tags (1..5) -----------------------------------------------

    const val TAG_INVITER_HELLO: Int = 1
    /**
     * Decoders tell frame kinds apart only by this leading byte, so every tag value here must stay
     * distinct.
     */
    const val TAG_JOINER_RESPONSE: Int = 2
    const val TAG_INVITER_CONFIRM: Int = 3
    const val TAG_SAS_CONFIRMED: Int = 4
    const val TAG_INVITER_COMPLETE: Int = 5

    // ---- Sync tags (10..11) -----------------------------------------------

    const val TAG_SYNC_HELLO: Int = 10
    /**
     * Sync tags sit apart from the pairing range, so a sync frame passed to a pairing decoder
     * fails on its tag instead of being misparsed.
     */
    const val TAG_SYNC_AUTH: Int = 11

    // ---- Sync data tags (12..15) -----------------------------------------

    const val TAG_SYNC_MARKS: Int = 12
    const val TAG_SYNC_OPS: Int = 13
    const val TAG_SYNC_SUMMARIES: Int = 14
    const val TAG_SYNC_REPAIRS: Int = 15

    // ---- Sync message containers ----------------------------------------------

    /**
     * The sync opener. Carries our serialised [DeviceIdentity], a [nonce] for the peer to sign in
     * its AUTH reply, and our membership-log bytes. [membershipLog] defaults to empty.
     */
    class SyncHello(
        val identity: DeviceIdentity,
        val nonce: ByteArray,
        val membershipLog: ByteArray = byteArrayOf(),
    )

    /** Encode [message] to a frame; the first byte discriminates pairing message kinds. */
    fun encode(message: InviterHello): ByteArray =
        FrameWriter()
            .putByte(TAG_INVITER_HELLO)
            .putBytes(message.xWingPublicKey)
            .putBytes(message.inviterDeviceIdentity.serialise())
            .putBytes(message.sasCommitment)
            .toByteArray()

    /**
     * Reads the key, identity and commitment in the order encode wrote them; the identity bytes
     * are handed to DeviceIdentity.deserialise.
     */
    fun decodeInviterHello(frame: ByteArray): InviterHello = expect(frame, TAG_INVITER_HELLO) {
        InviterHello(
            xWingPublicKey = it.readBytes(),
            inviterDeviceIdentity = DeviceIdentity.deserialise(it.readBytes()),
            sasCommitment = it.readBytes(),
        )
    }

    fun encode(message: JoinerResponse): ByteArray =
        FrameWriter()
            .putByte(TAG_JOINER_RESPONSE)
            .putBytes(message.kemCiphertext)
            .putBytes(message.joinerDeviceIdentity.serialise())
            .putBytes(message.joinerMac)
            .toByteArray()

    /**
     * A non-matching tag throws PairingException before the ciphertext is read.
     */
    fun decodeJoinerResponse(frame: ByteArray): JoinerResponse = expect(frame, TAG_JOINER_RESPONSE) {
        JoinerResponse(
            kemCiphertext = it.readBytes(),
            joinerDeviceIdentity = DeviceIdentity.deserialise(it.readBytes()),
            joinerMac = it.readBytes(),
        )
    }

    fun encode(message: InviterConfirm): ByteArray =
        FrameWriter()
            .putByte(TAG_INVITER_CONFIRM)
            .putBytes(message.inviterMac)
            .putBytes(message.sasNonce)
            .toByteArray()

    fun decodeInviterConfirm(frame: ByteArray): InviterConfirm = expect(frame, TAG_INVITER_CONFIRM) {
        InviterConfirm(
            inviterMac = it.readBytes(),
            sasNonce = it.readBytes(),
        )
    }

    /**
     * This frame is only the tag byte, with no fields after it.
     */
    fun encodeSasConfirmed(): ByteArray = FrameWriter().putByte(TAG_SAS_CONFIRMED).toByteArray()

    /**
     * The tag is checked inline rather than through expect, with the same error text, and the
     * function returns nothing; any bytes after the tag are never read.
     */
    fun decodeSasConfirmed(frame: ByteArray) {
        val reader = FrameReader(frame)
        val tag = reader.readByte()
        if (tag != TAG_SAS_CONFIRMED) throw PairingException("Expected pairing message $TAG_SAS_CONFIRMED, got $tag")
    }

    fun encode(message: InviterComplete): ByteArray =
        FrameWriter()
            .putByte(TAG_INVITER_COMPLETE)
            .putBytes(message.membershipLog)
            .toByteArray()

    /**
     * The membership log is the only field after the tag.
     */
    fun decodeInviterComplete(frame: ByteArray): InviterComplete = expect(frame, TAG_INVITER_COMPLETE) {
        InviterComplete(membershipLog = it.readBytes())
    }

    // ---- Sync frames ----------------------------------------------------------

    /** Encode a sync HELLO carrying our identity, nonce, and our membership-log bytes. */
    fun encode(message: SyncHello): ByteArray =
        FrameWriter()
            .putByte(TAG_SYNC_HELLO)
            .putBytes(message.identity.serialise())
            .putBytes(message.nonce)
            .putBytes(message.membershipLog)
            .toByteArray()

    /**
     * A wrong tag throws SyncException, unlike the pairing decoders, so callers can tell which
     * phase failed.
     */
    fun decodeSyncHello(frame: ByteArray): SyncHello = expectSync(frame, TAG_SYNC_HELLO) { r ->
        SyncHello(
            identity = DeviceIdentity.deserialise(r.readBytes()),
            nonce = r.readBytes(),
            membershipLog = r.readBytes(),
        )
    }

    /** Encode our reply to a hello: just our signature. */
    fun encodeSyncAuth(signature: ByteArray): ByteArray =
        FrameWriter().putByte(TAG_SYNC_AUTH).putBytes(signature).toByteArray()

    /**
     * Returns the raw signature bytes; checking the signature against the nonce is left to the
     * caller.
     */
    fun decodeSyncAuth(frame: ByteArray): ByteArray = expectSync(frame, TAG_SYNC_AUTH) { it.readBytes() }

    // ---- Sync data frames -------------------------------------------------

    /** Encode the per-lane mark map, sorted by lane. */
    fun encodeMarks(marks: Map<String, Int>): ByteArray {
        val writer = FrameWriter().putByte(TAG_SYNC_MARKS)
        // The entry count is written as decimal text, e.g. 3 entries become the bytes of "3".
        // decodeMarks parses it with toInt, so non-numeric text throws.
        writer.putBytes(marks.size.toString().encodeToByteArray())
        // Sorting by lane makes equal maps encode to identical bytes whatever their iteration
        // order. For example, {"b"=2, "a"=7} becomes tag 12, "2", "a", "7", "b", "2".
        for ((lane, count) in marks.entries.sortedBy { it.key }) {
            writer.putBytes(lane.encodeToByteArray())
            writer.putBytes(count.toString().encodeToByteArray())
        }
        return writer.toByteArray()
    }

    fun decodeMarks(frame: ByteArray): Map<String, Int> = expectSync(frame, TAG_SYNC_MARKS) { r ->
        val count = r.readBytes().decodeToString().toInt()
        // A lane name that repeats in the frame overwrites the earlier entry, so the map can hold
        // fewer entries than count. A zero or negative count yields an empty map.
        buildMap {
            repeat(count) {
                val lane = r.readBytes().decodeToString()
                this[lane] = r.readBytes().decodeToString().toInt()
            }
        }
    }

    /** Encode a batch of lane envelopes. */
    fun encodeOps(envelopes: List<LaneEnvelope>): ByteArray {
        val writer = FrameWriter().putByte(TAG_SYNC_OPS)
        // The count comes first so decodeOps knows how many envelope fields follow.
        writer.putBytes(envelopes.size.toString().encodeToByteArray())
        for (env in envelopes) writer.putBytes(env.serialise())
        return writer.toByteArray()
    }

    fun decodeOps(frame: ByteArray): List<LaneEnvelope> = expectSync(frame, TAG_SYNC_OPS) { r ->
        val count = r.readBytes().decodeToString().toInt()
        // Builds the list with List(count), which throws on a negative count.
        List(count) { LaneEnvelope.deserialise(r.readBytes()) }
    }

    /** Encode our per-lane summaries plus our [stateDigest]. */
    fun encodeSummaries(summaries: Map<String, LaneSummary>, stateDigest: String): ByteArray {
        val writer = FrameWriter().putByte(TAG_SYNC_SUMMARIES)
        // The digest is written before the count, and decodeSummaries reads it first to match.
        writer.putBytes(stateDigest.encodeToByteArray())
        writer.putBytes(summaries.size.toString().encodeToByteArray())
        for ((lane, summary) in summaries.entries.sortedBy { it.key }) {
            writer.putBytes(lane.encodeToByteArray())
            writer.putBytes(summary.count.toString().encodeToByteArray())
            // Head is written as its UTF-8 text, after the count, for each lane.
            writer.putBytes(summary.head.encodeToByteArray())
        }
        return writer.toByteArray()
    }

    /** Returns the per-lane summaries plus the peer's state digest. */
    fun decodeSummaries(frame: ByteArray): Pair<Map<String, LaneSummary>, String> =
        expectSync(frame, TAG_SYNC_SUMMARIES) { r ->
            val stateDigest = r.readBytes().decodeToString()
            val count = r.readBytes().decodeToString().toInt()
            val summaries = buildMap {
                repeat(count) {
                    val lane = r.readBytes().decodeToString()
                    val laneCount = r.readBytes().decodeToString().toInt()
                    val head = r.readBytes().decodeToString()
                    this[lane] = LaneSummary(count = laneCount, head = head)
                }
            }
            // The pair puts summaries first and the digest second, the reverse of their order on
            // the wire.
            summaries to stateDigest
        }

    /** Encode a batch of repair ops grouped by lane. */
    fun encodeRepairs(repairs: Map<String, List<LaneEnvelope>>): ByteArray {
        val writer = FrameWriter().putByte(TAG_SYNC_REPAIRS)
        writer.putBytes(repairs.size.toString().encodeToByteArray())
        // The layout nests counts: lane count, then for each lane its name, its envelope count and
        // its envelopes. For example, {"x"=[e1, e2]} becomes "1", "x", "2", e1, e2.
        for ((lane, envs) in repairs.entries.sortedBy { it.key }) {
            writer.putBytes(lane.encodeToByteArray())
            writer.putBytes(envs.size.toString().encodeToByteArray())
            for (e in envs) writer.putBytes(e.serialise())
        }
        return writer.toByteArray()
    }

    fun decodeRepairs(frame: ByteArray): Map<String, List<LaneEnvelope>> =
        expectSync(frame, TAG_SYNC_REPAIRS) { r ->
            val laneCount = r.readBytes().decodeToString().toInt()
            buildMap {
                // For each lane, the inner count tells how many envelope fields to read before the
                // next lane name starts.
                repeat(laneCount) {
                    val lane = r.readBytes().decodeToString()
                    val count = r.readBytes().decodeToString().toInt()
                    this[lane] = List(count) { LaneEnvelope.deserialise(r.readBytes()) }
                }
            }
        }

    /**
     * Peek the leading tag of a pairing frame, refusing anything that isn't the expected
     * [tag]. Throws [PairingException] on mismatch.
     */
    private inline fun <T> expect(frame: ByteArray, tag: Int, read: (FrameReader) -> T): T {
        // Being inline, the read lambda runs inside the caller's body, and it gets the reader
        // positioned just after the tag byte.
        val reader = FrameReader(frame)
        val actual = reader.readByte()
        // The message carries both the expected and the received tag, so a frame arriving out of
        // sequence in the handshake is easy to spot.
        if (actual != tag) throw PairingException("Expected pairing message $tag, got $actual")
        return read(reader)
    }

    /** Sync-phase variant of [expect]; mismatched tags become a [SyncException]. */
    private inline fun <T> expectSync(frame: ByteArray, tag: Int, read: (FrameReader) -> T): T {
        val reader = FrameReader(frame)
        val actual = reader.readByte()
        // Same check as expect but raises SyncException, keeping sync-phase failures distinct from
        // pairing failures.
        if (actual != tag) throw SyncException("Expected sync message $tag, got $actual")
        return read(reader)
    }
}
