/*
 * Keeps each lane's envelopes in a list in append order, together with an optional base: a count
 * of earlier ops that are no longer held. A lane's absolute sequence number is its base plus the
 * list length, so nextSeq, highWaterMarks and opsSince convert between absolute marks and list
 * positions by subtracting the base. startAt sets a base only on a lane with no ops, compactTo
 * raises the base by dropping held ops, and truncate forgets a lane entirely.
 */
package com.ralrazo.sharing.sync

import org.layeredencryption.envelope.LaneEnvelope

/**
 * A heap-backed [LaneStore] for one calendar.
 */
class InMemoryLaneStore(override val calendarId: String) : LaneStore {

    private val lanes = mutableMapOf<String, MutableList<LaneEnvelope>>()
    private val bases = mutableMapOf<String, LaneBase>()

    /** The anchors of the lanes that do not start at zero. */
    val laneBases: Map<String, LaneBase> get() = bases.toMap()

    /** The seq numbers are absolute: base plus the ops held since. */
    override fun nextSeq(lane: String): Int =
        (bases[lane]?.count ?: 0) + (lanes[lane]?.size ?: 0)

    override fun baseOf(lane: String): LaneBase? = bases[lane]

    override fun highWaterMarks(): Map<String, Int> =
        (lanes.keys + bases.keys).associateWith { nextSeq(it) }

    /**
     * A lane whose mark lies below its base is skipped, because the ops in between are gone;
     * otherwise the first mark-minus-base ops are dropped. With base 10 and five held ops (10 to
     * 14), mark 12 returns three ops and mark 7 returns none.
     */
    override fun opsSince(marks: Map<String, Int>): List<LaneEnvelope> =
        lanes
            .filter { (lane, _) -> (marks[lane] ?: 0) >= (bases[lane]?.count ?: 0) }
            .flatMap { (lane, ops) ->
                ops.drop(((marks[lane] ?: 0) - (bases[lane]?.count ?: 0)).coerceAtLeast(0))
            }

    override fun all(): List<LaneEnvelope> = lanes.values.flatten()

    override fun append(envelope: LaneEnvelope) {
        checkAppendable(envelope)
        lanes.getOrPut(envelope.lane) { mutableListOf() }.add(envelope)
    }

    /** Drops the last op of a lane, if any. */
    fun removeLast(lane: String) {
        lanes[lane]?.removeLastOrNull()
    }

    override val canCompact: Boolean get() = true

    override fun startAt(lane: String, base: LaneBase) {
        if (!lanes[lane].isNullOrEmpty()) {
            throw IllegalArgumentException(
                "Lane $lane already holds ops; it cannot start at ${base.count}"
            )
        }
        if (base.count > 0) bases[lane] = base else bases.remove(lane)
    }

    override fun compactTo(bases: Map<String, LaneBase>) {
        for ((lane, base) in bases) {
            val held = this.bases[lane]?.count ?: 0
            require(held <= base.count && base.count <= nextSeq(lane)) {
                "Lane $lane cannot start at ${base.count}: it holds $held until ${nextSeq(lane)}"
            }
            lanes[lane]?.let { lanes[lane] = it.drop(base.count - held).toMutableList() }
            if (base.count > 0) this.bases[lane] = base
        }
    }

    override fun truncate(lane: String) {
        lanes.remove(lane)
        bases.remove(lane)
    }
}
