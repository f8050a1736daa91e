package com.ralrazo.sharing.sync

import com.ralrazo.logger.TraceSource
import com.ralrazo.sharing.SharingConfiguration
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import dev.diagnostics.stream.LogStreamProtocol
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import org.layeredencryption.envelope.LaneEnvelope

/**
 * Feeds the structured developer trace. The engine records where a shared
 * item was handed to the transport, encrypted, persisted, received, decrypted,
 * applied, ingested downstream, and confirmed, and then delegates the actual
 * emitting to [LogStreamProtocol]. The digest and the sink that actually emits
 * a line are supplied by the hosting app through [install].
 *
 * Gated twice so the hot path is a no-op unless someone is actively
 * watching: [SharingConfiguration.developerMode] AND an installed [sink]. When active,
 * only metadata flows: the series id, the lane and seq, the field hash, a
 * content summary (title + start date), and byte counts. The title appears
 * in the summary; turn the switch off and the trace goes silent.
 *
 * Digests are truncated to eight hex characters. A received record's digest is
 * the digest of its CIPHERTEXT, computed at [received], so computing it does
 * not require decrypting.
 */
internal object SharingTrace : TraceSource {
    private var sink: ((String) -> Unit)? = null
    private var sha256: ((ByteArray) -> ByteArray)? = null

    /** seriesId to last title, for showing a delete's content. */
    private val lastKnownTitles = mutableMapOf<String, String>()

    /**
     * Bounds the title memory at 500 entries; past that, the oldest entry is evicted before each
     * insert.
     */
    private const val MAX_REMEMBERED_TITLES = 500

    override fun install(hash: (ByteArray) -> ByteArray, emit: (String) -> Unit) {
        sha256 = hash
        sink = emit
        // Titles from an earlier install must not appear in the summaries of later deletes.
        lastKnownTitles.clear()
    }

    override fun uninstall() {
        sink = null
        sha256 = null
        lastKnownTitles.clear()
    }

    /**
     * Both gates must hold, so switching off developer mode silences the trace even while a sink
     * stays installed.
     */
    private val active: Boolean
        get() = SharingConfiguration.developerMode() && sink != null

    /**
     * A local field-set: handed to the transport, then encrypted and persisted.
     */
    fun localOp(
        op: SyncOp,
        envelope: LaneEnvelope,
    ) {
        // Checking first skips hashing and summary building entirely when nobody is watching.
        if (!active) return
        emit(describe(op, "handed"))
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "encrypted",
                seriesId = op.seriesId,
                lane = envelope.lane,
                seq = envelope.seq,
                bytes = envelope.ciphertext.size,
                contentHash = hash8(envelope.ciphertext),
                atEpochMs = now(),
            ),
        )
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "persisted",
                seriesId = op.seriesId,
                lane = envelope.lane,
                seq = envelope.seq,
                atEpochMs = now(),
            ),
        )
    }

    /**
     * A remote envelope, received (bytes and digest of the CIPHERTEXT),
     * decrypted, then applied.
     */
    fun remoteOp(
        envelope: LaneEnvelope,
        op: SyncOp,
    ) {
        if (!active) return
        // The digest covers the ciphertext, so it can be compared with the sender's "encrypted"
        // event without decrypting.
        emit(received(envelope))
        emit(describe(op, "decrypted", lane = envelope.lane, seq = envelope.seq))
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "applied",
                seriesId = op.seriesId,
                lane = envelope.lane,
                seq = envelope.seq,
                outcome = "merged",
                atEpochMs = now(),
            ),
        )
    }

    /** A fetched envelope already seen: received, then applied as a duplicate. */
    fun remoteDuplicate(envelope: LaneEnvelope) {
        // A duplicate is not decoded, so its event carries no series id.
        if (!active) return
        emit(received(envelope))
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "applied",
                lane = envelope.lane,
                seq = envelope.seq,
                outcome = "duplicate",
                atEpochMs = now(),
            ),
        )
    }

    /** A changed series handed downstream, as an upsert or a removal. */
    fun ingested(
        seriesId: String,
        removal: Boolean = false,
    ) {
        if (!active) return
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "ingested",
                seriesId = seriesId,
                edge = if (removal) "remove" else "upsert",
                atEpochMs = now(),
            ),
        )
    }

    /** A lane's seq confirmed. */
    fun confirmed(
        lane: String,
        seq: Int,
    ) {
        if (!active) return
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "confirmed",
                lane = lane,
                seq = seq,
                atEpochMs = now(),
            ),
        )
    }

    /** Per-lane counts and heads truncated to eight characters. */
    fun laneState(summaries: Map<String, LaneSummary>) {
        if (!active) return
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "lanes",
                lanes = summaries.mapValues { (_, s) -> "${s.count}/${s.head.take(8)}" },
                atEpochMs = now(),
            ),
        )
    }

    /** A session lifecycle event. */
    fun session(
        phase: String,
        detail: String,
        attempts: Int? = null,
    ) {
        if (!active) return
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "session",
                linkPhase = phase,
                detail = detail,
                attempts = attempts,
                atEpochMs = now(),
            ),
        )
    }

    /** A link diagnostic event; [at] defaults to now. */
    fun link(
        phase: String,
        edge: String? = null,
        summary: String? = null,
        outcome: String? = null,
        attempts: Int? = null,
        detail: String? = null,
        size: Int? = null,
        at: Long = now(),
    ) {
        if (!active) return
        emit(
            LogStreamProtocol.TraceEvent(
                phase = "link",
                summary = summary,
                bytes = size,
                outcome = outcome,
                edge = edge,
                linkPhase = phase,
                detail = detail,
                attempts = attempts,
                atEpochMs = at,
            ),
        )
    }

    /** The clock [link] uses for its default timestamp. */
    fun linkClock(): Long = now()

    // Emitting.

    /** An arrival, with the digest + size of its CIPHERTEXT. */
    private fun received(envelope: LaneEnvelope): LogStreamProtocol.TraceEvent =
        LogStreamProtocol.TraceEvent(
            phase = "received",
            lane = envelope.lane,
            seq = envelope.seq,
            bytes = envelope.ciphertext.size,
            contentHash = hash8(envelope.ciphertext),
            atEpochMs = now(),
        )

    /**
     * The content-describing event: stable series id, the content summary, the
     * hidden and deleted markers, and the field digest.
     */
    private fun describe(
        op: SyncOp,
        stage: String,
        lane: String? = null,
        seq: Int? = null,
    ): LogStreamProtocol.TraceEvent {
        // A missing HIDDEN field, or one that is not a Flag, counts as not hidden.
        val hidden = (op.fields[SharedField.HIDDEN] as? SharedValue.Flag)?.value ?: false
        return LogStreamProtocol.TraceEvent(
            phase = stage,
            seriesId = op.seriesId,
            lane = lane,
            seq = seq,
            summary = summary(op, hidden),
            hidden = hidden,
            deleted = op.deleted,
            fieldHash = fieldHash(op),
            atEpochMs = now(),
        )
    }

    /**
     * Title and start date, or the deleted series' last known title; a hidden
     * item without a title reads as "Busy".
     */
    private fun summary(
        op: SyncOp,
        hidden: Boolean,
    ): String {
        if (op.deleted) {
            // A delete carries no title of its own, so it shows the last title seen for the
            // series. It falls back to the series id if none was recorded since the last install.
            return lastKnownTitles[op.seriesId]?.let { "delete '$it'" }
                ?: "delete ${op.seriesId}"
        }
        val title =
            (op.fields[SharedField.TITLE] as? SharedValue.Text)?.value
                ?: if (hidden) "Busy" else "(untitled)"
        // Placeholder titles are remembered too, so a later delete of a hidden item reads "delete
        // 'Busy'".
        rememberTitle(op.seriesId, title)
        val start = (op.fields[SharedField.START_DATE] as? SharedValue.Date)?.isoDate
        // Without a start date the summary is the title alone; with one it reads "title · date".
        return listOfNotNull(title, start).joinToString(" · ")
    }

    private fun rememberTitle(
        seriesId: String,
        title: String,
    ) {
        if (lastKnownTitles.size >= MAX_REMEMBERED_TITLES) {
            // mutableMapOf keeps insertion order, so the first key is the oldest inserted.
            // Re-putting an existing series does not move it to the end, so a title that is
            // updated often can still be evicted first.
            lastKnownTitles.keys.firstOrNull()?.let { lastKnownTitles.remove(it) }
        }
        lastKnownTitles[seriesId] = title
    }

    /**
     * Digest of the canonical wire form of the field-set: fields sorted by
     * name, serialised by [SyncOp.serialise].
     */
    private fun fieldHash(op: SyncOp): String {
        val sorted = LinkedHashMap<SharedField, SharedValue?>()
        // Sorting by name makes the digest independent of the map's insertion order, and
        // LinkedHashMap keeps that sorted order for serialisation. Two field-sets with equal
        // entries therefore get the same digest.
        op.fields.entries.sortedBy { it.key.name }.forEach { sorted[it.key] = it.value }
        return hash8(SyncOp(op.seriesId, op.stamp, sorted, op.deleted).serialise())
    }

    private fun hash8(bytes: ByteArray): String {
        // Without an installed hash function no digest is computed, and the text stays empty.
        val digest = sha256?.invoke(bytes) ?: return ""
        // Only the first four digest bytes are kept, giving eight hex characters. The mask is
        // needed because Byte is signed: -1 would otherwise format as "ffffffff" instead of "ff".
        // For example, digest bytes 0xAB, 0x01, 0x00, 0x7F become "ab01007f".
        return digest.take(4).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun emit(event: LogStreamProtocol.TraceEvent) {
        // The sink is read again here, so a line is dropped if uninstall runs after the active
        // check.
        sink?.invoke(LogStreamProtocol.traceLine(event))
    }

    @OptIn(ExperimentalTime::class)
    private fun now(): Long = Clock.System.now().toEpochMilliseconds()
}
