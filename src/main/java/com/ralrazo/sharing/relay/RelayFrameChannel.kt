package com.ralrazo.sharing.relay

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.causeChain
import com.ralrazo.sharing.SharingLog
import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The [FrameChannel] that carries the handshake's frames through the relay.
 * Each direction is its own numbered sequence of sealed blobs: the inviter
 * posts `i0`, `i1`, ... and reads `j0`, `j1`, ...; the joiner the reverse.
 *
 * A frame whose sealed form is too large for one blob is split into several
 * numbered pieces plus a manifest, and reassembled on receipt.
 */
class RelayFrameChannel(
    private val provider: CryptoProvider,
    private val intermediary: HandshakeIntermediary,
    private val rendezvous: String,
    canonicalCode: String,
    private val role: Role,
    /** How long to wait for the first frame. */
    private val firstReceiveTimeout: Duration = when (role) {
        Role.INVITER -> 10.minutes
        Role.JOINER -> 30.seconds
    },
    /** How long to wait for every later frame. */
    private val receiveTimeout: Duration = 90.seconds,
    private val pollInterval: Duration = 1.seconds,
    private val offerRefresh: Duration = OFFER_REFRESH,
) : FrameChannel {

    enum class Role(internal val writes: String, internal val reads: String) {
        INVITER("i", "j"),
        JOINER("j", "i"),
    }

    // Both sides derive the key from the canonical code, so a different code makes every frame
    // fail in openFrame.
    private val key: ByteArray = SignallingSeal.keyFor(provider, canonicalCode)
    private var sent = 0
    private var received = 0

    /**
     * The first frame sent, kept so that it can be offered again if the
     * intermediary has collected it before anyone answered.
     */
    private var offer: ByteArray? = null

    /**
     * How many pieces each sent frame was split into, so that
     * [clearOwnFrames] can delete the pieces too.
     */
    private val piecesSent = mutableMapOf<Int, Int>()

    override suspend fun send(frame: ByteArray) {
        val name = role.writes + sent
        val sealed = SignallingSeal.seal(provider, key, rendezvous, name, frame)
        if (sealed.size > MAX_SEALED_BYTES) {
            // A frame sent in pieces is never kept as the offer, so restoreOffer only re-posts a
            // first frame that was sent whole.
            sendInPieces(name, frame, sealed.size - frame.size)
            sent++
            return
        }
        post(name, sealed)
        if (sent == 0) offer = sealed
        sent++
    }

    /**
     * Split one frame over several numbered blobs, reassembled at [openPieces].
     * Every piece is sealed for the same rendezvous and direction as the frame
     * it carries.
     */
    private suspend fun sendInPieces(name: String, frame: ByteArray, sealOverhead: Int) {
        // The seal's overhead is measured on the whole frame, and the allowance is kept spare on
        // top. If the overhead were 1,024 bytes, each piece would hold 65536 − 1024 − 64 = 64,448
        // bytes, and five pieces would carry 322,240, exactly LARGEST_FRAME_BYTES.
        val pieceSize = MAX_SEALED_BYTES - sealOverhead - PIECE_NAME_ALLOWANCE
        val pieces = frame.asList().chunked(pieceSize) { it.toByteArray() }
        // The manifest stores the piece count in one byte, so MAX_PIECES must stay at 255 or
        // below.
        if (pieces.size > MAX_PIECES) {
            throw RelayChannelException(
                "frame $name is ${frame.size} bytes, more than the relay can carry in $MAX_PIECES pieces"
            )
        }
        pieces.forEachIndexed { index, piece ->
            val pieceName = pieceName(name, index)
            post(pieceName, SignallingSeal.seal(provider, key, rendezvous, pieceName, piece))
        }
        // The pieces are posted before the manifest, so they are already waiting when the reader
        // finds the manifest under the frame's own name.
        post(name, SignallingSeal.seal(provider, key, rendezvous, name, manifest(pieces.size, frame)))
        // This is keyed by the frame's number before send() increments it, so the increment must
        // stay after this call.
        piecesSent[sent] = pieces.size
        SharingLog.d("Relay channel: frame $name is ${frame.size} bytes, sent in ${pieces.size} pieces")
    }

    private suspend fun post(name: String, sealed: ByteArray) {
        try {
            intermediary.put(name, sealed, BLOB_TTL)
        } catch (e: Throwable) {
            throw RelayChannelException("could not post frame $name to the relay", e)
        }
    }

    override suspend fun receive(): ByteArray {
        val name = role.reads + received
        // Only the first frame uses the role's longer or shorter wait: 10 minutes for the inviter
        // and 30 seconds for the joiner.
        val timeout = if (received == 0) firstReceiveTimeout else receiveTimeout
        val sealed = awaitFrame(name, timeout)
            ?: run {
                // Log the likely reasons before failing.
                Logger.error(
                    LogTags.WEB_CLIENT,
                    "Relay channel ($role): nothing arrived at $name within $timeout, " +
                        "after $sent frame(s) out and $received in. The other device never answered: " +
                        "closed, a different code, or a different relay",
                )
                throw RelayChannelTimeout(
                    "nothing arrived at $name within $timeout — the other device never answered",
                    received > 0,
                )
            }
        val opened = openFrame(name, sealed)
        // A pieces manifest stands in for a frame that was sent in pieces.
        val frame = openPieces(name, opened) ?: opened
        // The counter advances before the delete, so a blob that cannot be deleted never stalls
        // the sequence.
        received++
        try {
            // Delete what was read.
            intermediary.delete(name)
        } catch (e: Throwable) {
            SharingLog.w("Relay channel: could not clear $name: ${e.message}")
        }
        return frame
    }

    /**
     * Open one blob. One that will not open is logged and reported as a
     * rejected code.
     */
    private fun openFrame(name: String, sealed: ByteArray): ByteArray = try {
        SignallingSeal.open(provider, key, rendezvous, name, sealed)
    } catch (e: Throwable) {
        Logger.error(
            LogTags.WEB_CLIENT,
            "Relay channel ($role): frame $name (${sealed.size} B) would not open. The other side sealed " +
                "it under a different code, or it was altered: ${causeChain(e)}",
            cause = e,
        )
        // Any failure to open becomes RelayCodeRejected, whatever the cause, so callers see a seal
        // failure apart from a timeout.
        throw RelayCodeRejected("frame $name would not open; wrong code, or a tampered blob", e)
    }

    private suspend fun awaitFrame(name: String, timeout: Duration): ByteArray? {
        // After the first frame has arrived: one await, spent up to the timeout.
        if (received > 0) return intermediary.await(name, timeout, pollInterval)
        // Before anything has arrived, the wait is spent in slices of the
        // refresh interval, and after each miss the offer is restored if it
        // was collected.
        var waited = Duration.ZERO
        // The wait is spent in slices, with the last one shortened. A 100-second timeout with a
        // 30-second refresh waits 30, 30, 30, then 10 seconds.
        while (waited < timeout) {
            val slice = minOf(offerRefresh, timeout - waited)
            intermediary.await(name, slice, pollInterval)?.let { return it }
            waited += slice
            // This runs after every miss, including the last slice before giving up.
            restoreOffer()
        }
        return null
    }

    private suspend fun restoreOffer() {
        // Nothing is restored until this side has sent frame 0 whole.
        val sealed = offer ?: return
        val name = role.writes + "0"
        try {
            // Re-offer only if it is actually gone.
            if (intermediary.get(name) == null) {
                intermediary.put(name, sealed, BLOB_TTL)
                SharingLog.d("Relay channel: $name was collected and not answered; offering it again")
            }
        } catch (e: Throwable) {
            SharingLog.w("Relay channel: could not restore $name: ${e.message}")
        }
    }

    // Closing deletes nothing. Blobs are removed through clearOwnFrames or clearRendezvous, or
    // they expire after BLOB_TTL.
    override fun close() {
        SharingLog.d("Relay channel: closing after $sent frame(s) out, $received in")
    }

    /**
     * Remove everything posted to the rendezvous, best-effort.
     */
    suspend fun clearRendezvous() {
        try {
            intermediary.clear()
        } catch (e: Throwable) {
            SharingLog.w("Relay channel: could not clear the rendezvous: ${e.message}")
        }
    }

    /**
     * Delete this side's own frames, and the pieces they were split into,
     * best-effort: a blob that cannot be deleted is logged and the rest are
     * still tried.
     */
    suspend fun clearOwnFrames() {
        for (i in 0 until sent) {
            val name = role.writes + i
            // This covers the frame's blob plus its pieces, named "i3-0", "i3-1" and so on, for
            // frames that were split.
            for (blob in listOf(name) + (0 until (piecesSent[i] ?: 0)).map { pieceName(name, it) }) {
                try {
                    intermediary.delete(blob)
                } catch (e: Throwable) {
                    SharingLog.w("Relay channel: could not clear $blob: ${e.message}")
                }
            }
        }
    }

    private fun pieceName(frameName: String, index: Int) = "$frameName-$index"

    // The manifest says how the frame was divided and lets the reader check
    // what it assembled: marker, piece count, length and SHA-256 of the frame.
    private fun manifest(count: Int, frame: ByteArray): ByteArray =
        PIECES_MARKER + byteArrayOf(count.toByte()) +
            frame.size.toBigEndian() + provider.sha256(frame)

    /**
     * Read a manifest; anything not exactly its shape is taken as a plain
     * frame.
     */
    private fun piecesOf(opened: ByteArray): Triple<Int, Int, ByteArray>? {
        // A manifest is exactly 8 + 1 + 4 + 32 = 45 bytes. Any other size is a plain frame.
        if (opened.size != PIECES_MARKER.size + 1 + 4 + HASH_BYTES) return null
        if (!opened.copyOfRange(0, PIECES_MARKER.size).contentEquals(PIECES_MARKER)) return null
        var at = PIECES_MARKER.size
        // The count is read as unsigned, 0 to 255, matching the single byte the manifest writes.
        val count = opened[at++].toInt() and 0xFF
        val length = opened.copyOfRange(at, at + 4).fromBigEndian()
        at += 4
        return Triple(count, length, opened.copyOfRange(at, at + HASH_BYTES))
    }

    private suspend fun openPieces(name: String, opened: ByteArray): ByteArray? {
        val (count, length, hash) = piecesOf(opened) ?: return null
        val frame = ByteArray(length)
        var filled = 0
        for (index in 0 until count) {
            val pieceName = pieceName(name, index)
            // Each piece gets its own full receiveTimeout rather than sharing one deadline.
            val sealed = intermediary.await(pieceName, receiveTimeout, pollInterval)
                ?: throw RelayChannelException("piece $pieceName of $count never arrived")
            val piece = openFrame(pieceName, sealed)
            // This is checked before copying, so pieces larger than the declared length fail here
            // instead of overrunning the buffer.
            if (filled + piece.size > length) {
                throw RelayChannelException("the pieces of $name are longer than it said")
            }
            piece.copyInto(frame, filled)
            filled += piece.size
            try {
                intermediary.delete(pieceName)
            } catch (e: Throwable) {
                SharingLog.w("Relay channel: could not clear $pieceName: ${e.message}")
            }
        }
        // This catches a short set of pieces as well as content that differs from the manifest's
        // SHA-256.
        if (filled != length || !provider.sha256(frame).contentEquals(hash)) {
            throw RelayChannelException("the pieces of $name did not add up to the frame its manifest describes")
        }
        SharingLog.d("Relay channel: frame $name arrived in $count pieces, $length bytes")
        return frame
    }

    private fun Int.toBigEndian(): ByteArray = byteArrayOf(
        (this ushr 24).toByte(),
        (this ushr 16).toByte(),
        (this ushr 8).toByte(),
        this.toByte(),
    )

    // For example, 0x00 0x04 0xEA 0xC0 folds to 322,240. Only four bytes are ever passed, so the
    // value fits in an Int.
    private fun ByteArray.fromBigEndian(): Int =
        fold(0) { value, b -> (value shl 8) or (b.toInt() and 0xFF) }

    companion object {
        /** Largest sealed blob posted as one piece. */
        private const val MAX_SEALED_BYTES = 65536

        /** Most pieces one frame may be split into. */
        private const val MAX_PIECES = 5

        /** Room left in each piece besides the frame's bytes and the seal. */
        private const val PIECE_NAME_ALLOWANCE = 64

        /** `\0PIECES\0`, which opens a pieces manifest. */
        private val PIECES_MARKER = byteArrayOf(0, 80, 73, 69, 67, 69, 83, 0)

        private const val HASH_BYTES = 32

        /** The largest frame the handshake is expected to carry, in bytes. */
        const val LARGEST_FRAME_BYTES = 322_240

        /** How long a posted blob is kept by the intermediary. */
        val BLOB_TTL = 10.minutes

        /**
         * How long to leave an unanswered offer standing before checking
         * whether it has to be offered again.
         */
        val OFFER_REFRESH = 30.seconds
    }
}
