package com.ralrazo.sharing.storage.sealed

import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.LaneBase
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.SyncException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.layeredencryption.envelope.LaneEnvelope

/**
 * A persistent [LaneStore] on top of a [SealedStore].
 *
 * On disk:
 *
 *  * `lane/<lane>/<seq>` → one serialised [LaneEnvelope] each.
 *  * `lane-index` → a JSON object `{lane: count}`: the tail revision of
 *    each lane.
 *  * `lane-bases` → a JSON object `{lane: LaneBase}`: the compaction
 *    boundary of each lane that has one, empty before any compaction.
 *
 * The authoritative state stays in memory: [all()][all],
 * [opsSince(Map)][opsSince], and [highWaterMarks()][highWaterMarks] read
 * the wrapped [InMemoryLaneStore], never the [SealedStore]. Every
 * mutation writes through, and [load] rebuilds this mirror from those
 * persisted rows.
 *
 * @param sealed the store the lanes are persisted to.
 * @param mirror the in-memory log [sealed] is kept in lockstep with; it
 *   also performs the sequencing checks on append.
 */
public class SealedLaneStore private constructor(
    override val calendarId: String,
    private val sealed: SealedStore,
    private val mirror: InMemoryLaneStore,
) : LaneStore {
    override val canCompact: Boolean get() = true

    override fun append(envelope: LaneEnvelope) {
        // The mirror goes first so that its sequencing checks reject a bad envelope before
        // anything touches disk. If they throw, there is nothing to roll back.
        mirror.append(envelope)
        try {
            sealed.putChecked(
                entryName(envelope.lane, envelope.seq),
                envelope.serialise(),
            )
            // The index is written after the row. If a failure lands between the two writes, the
            // row sits at seq == count, and load never reads it because it replays only below
            // count.
            sealed.putChecked(
                INDEX,
                encodeIndex(mirror.highWaterMarks()),
            )
        } catch (failure: Exception) {
            // Roll back so [mirror] keeps mirroring [sealed]: without
            // this a failed write would leave an envelope that exists
            // in memory but not on disk.
            mirror.removeLast(envelope.lane)
            // Covers the case where the row write succeeded but the index write failed.
            sealed.remove(entryName(envelope.lane, envelope.seq))
            throw SyncException(
                "Could not store ${envelope.lane}/${envelope.seq}: ${failure.message}",
            )
        }
    }

    /**
     * Only the sequence number is compared, never the contents. A seq at or above nextSeq goes to
     * append, where the mirror's checks decide.
     */
    override fun appendIfNew(envelope: LaneEnvelope): Boolean {
        // Anything below the lane's next sequence number is already stored.
        if (envelope.seq < nextSeq(envelope.lane)) return false
        append(envelope)
        return true
    }

    override fun truncate(lane: String) {
        // Remove the on-disk rows from the lane's base up to its tail.
        val base = mirror.laneBases[lane]?.count ?: 0
        val high = mirror.highWaterMarks()[lane] ?: 0
        mirror.truncate(lane)
        for (seq in base until high) sealed.remove(entryName(lane, seq))
        sealed.put(
            INDEX,
            encodeIndex(mirror.highWaterMarks()),
        )
        sealed.put(
            BASES,
            encodeBases(mirror.laneBases),
        )
    }

    override fun compactTo(bases: Map<String, LaneBase>) {
        // Each lane's old base is captured before compactTo moves it. A lane with no earlier base
        // counts from 0.
        val drop = bases.keys.associateWith { mirror.laneBases[it]?.count ?: 0 }
        mirror.compactTo(bases)
        // Boundary first, then the rows below it are removed.
        sealed.putChecked(
            BASES,
            encodeBases(mirror.laneBases),
        )
        // Rows run from the old base up to the new one. Old base 2 and new count 5 remove rows 2,
        // 3 and 4. If removal stops part way, the leftover rows sit below the stored boundary, and
        // load never replays them.
        for ((lane, base) in bases)
            for (seq in drop.getValue(lane) until base.count)
                sealed.remove(entryName(lane, seq))
    }

    override fun startAt(lane: String, base: LaneBase) {
        // The bases are written before the index, matching the order load reads them in.
        mirror.startAt(lane, base)
        sealed.put(
            BASES,
            encodeBases(mirror.laneBases),
        )
        sealed.put(
            INDEX,
            encodeIndex(mirror.highWaterMarks()),
        )
    }

    override fun nextSeq(lane: String): Int = mirror.nextSeq(lane)

    // Reads are served from the in-memory mirror rather than from the
    // sealed store; only load() reads the sealed store back.
    override fun highWaterMarks(): Map<String, Int> = mirror.highWaterMarks()
    override fun opsSince(marks: Map<String, Int>): List<LaneEnvelope> = mirror.opsSince(marks)
    override fun all(): List<LaneEnvelope> = mirror.all()
    override fun baseOf(lane: String): LaneBase? = mirror.baseOf(lane)
    override fun checkAppendable(envelope: LaneEnvelope) = mirror.checkAppendable(envelope)

    public companion object {
        private const val INDEX = "lane-index"

        /** `{lane: LaneBase}` — see the class kdoc. */
        private const val BASES = "lane-bases"
        private val basesCodec: KSerializer<Map<String, LaneBase>> =
            MapSerializer(String.serializer(), LaneBase.serializer())

        private val indexCodec: KSerializer<Map<String, Int>> =
            MapSerializer(String.serializer(), Int.serializer())

        /**
         * Hydrates a store for [calendarId] from [sealed]'s
         * persisted state, replaying every lane in lane-name order.
         * An unreadable index or base map is treated as empty.
         *
         * A lane whose index names revisions but whose files are
         * missing replays only its contiguous prefix: [nextSeq] is
         * then the first missing revision.
         */
        public fun load(calendarId: String, sealed: SealedStore): SealedLaneStore {
            val mirror = InMemoryLaneStore(calendarId)
            val index = sealed.get(INDEX)
                ?.let { decodeIndex(it) }
                .orEmpty()
            val bases = sealed.get(BASES)
                ?.let { decodeBases(it) }
                .orEmpty()
            // Sorting makes the replay order the same on every load, whatever order the JSON map
            // decodes in.
            for ((lane, count) in index.entries.sortedBy { it.key }) {
                // The boundary must be in place before replay.
                bases[lane]?.let { mirror.startAt(lane, it) }
                val base = bases[lane]?.count ?: 0
                for (seq in base until count) {
                    // The first missing row ends this lane's replay. Later rows, even if present,
                    // are not read.
                    val bytes = sealed.get(entryName(lane, seq)) ?: break
                    // A row that fails to deserialise or append is not caught here, so the
                    // exception leaves load.
                    mirror.append(LaneEnvelope.deserialise(bytes))
                }
            }
            return SealedLaneStore(calendarId, sealed, mirror)
        }

        // For example, lane "a", seq 4 gives "lane/a/4".
        private fun entryName(lane: String, seq: Int) = "lane/$lane/$seq"

        private fun encodeIndex(counts: Map<String, Int>): ByteArray =
            Json.encodeToString(indexCodec, counts).encodeToByteArray()

        private fun encodeBases(bases: Map<String, LaneBase>): ByteArray =
            Json.encodeToString(basesCodec, bases).encodeToByteArray()

        // An empty result means every lane replays from revision 0.
        private fun decodeBases(bytes: ByteArray): Map<String, LaneBase> =
            runCatching { Json.decodeFromString(basesCodec, bytes.decodeToString()) }
                .getOrDefault(emptyMap())

        // An empty result means no lane is replayed at all, whatever rows exist.
        private fun decodeIndex(bytes: ByteArray): Map<String, Int> =
            runCatching { Json.decodeFromString(indexCodec, bytes.decodeToString()) }
                .getOrDefault(emptyMap())
    }
}
