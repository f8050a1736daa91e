package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.CheckpointField
import com.ralrazo.sharing.sync.models.CheckpointRecord
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedStamp

// Field-level last-writer-wins state: each record id maps to per-field stamped values, and a
// deletion is a tombstone ordered by the same stamps. Merging keeps, per field, the value with
// the higher stamp, and for the tombstone the later stamp.

class SyncState private constructor(private val records: Map<String, SharedRecord>) {

    /**
     * Tombstoned records are hidden here, so the relation filters and children never return them.
     */
    fun records(): List<SharedRecord> = records.values.filterNot { it.isDeleted }

    // Everything materialized, including tombstones.
    internal fun allRecords(): Collection<SharedRecord> = records.values

    fun tombstonedIds(): Set<String> =
        records.values.filter { it.isDeleted }.mapTo(linkedSetOf()) { it.seriesId }

    /**
     * This returns null both for an unknown id and for a tombstoned one.
     */
    fun record(seriesId: String): SharedRecord? = records[seriesId]?.takeUnless { it.isDeleted }

    // Version token for one record: "counter@deviceId" of its newest stamp across fields and
    // tombstone. "absent" for an unknown record, "empty" if it carries no stamp.
    fun versionToken(seriesId: String): String {
        val record = records[seriesId] ?: return "absent"
        var best: SharedStamp? = record.tombstone
        for (stamped in record.fields.values) {
            // The tombstone seeds the search, so a deletion counts toward the token. Because the
            // comparison is strict, a field stamp equal to the tombstone leaves the tombstone as
            // the result.
            if (best == null || stamped.stamp > best) best = stamped.stamp
        }
        return best?.let { "${it.counter}@${it.deviceId}" } ?: "empty"
    }

    fun completionRecords(): List<SharedRecord> = records().filter { it.relation == SharedRelation.COMPLETION }
    fun declineRecords(): List<SharedRecord> = records().filter { it.relation == SharedRelation.DECLINE }
    fun tagRecords(): List<SharedRecord> = records().filter { it.relation == SharedRelation.TAG }
    fun noteRecords(): List<SharedRecord> = records().filter { it.relation == SharedRelation.NOTE }
    fun baseRecords(): List<SharedRecord> = records().filter { it.relation == SharedRelation.BASE }

    fun children(parentId: String, relation: SharedRelation): List<SharedRecord> =
        records().filter { it.parentId == parentId && it.relation == relation }

    // Highest counter across all field stamps and tombstones, or 0 if there is none.
    fun maxCounter(): Long =
        records.values.flatMap { r ->
            r.fields.values.map { it.stamp.counter } + listOfNotNull(r.tombstone?.counter)
        }.maxOrNull() ?: 0L

    // Apply one operation: merge its fields per field by stamp, and its deletion into the tombstone.
    fun apply(op: SyncOp): SyncState {
        val existing = records[op.seriesId]
        val mergedFields = mergeFields(existing?.fields ?: emptyMap(), op)
        val tombstone = mergeTombstone(existing?.tombstone, op)
        // The record is stored even when the op carries no fields and no deletion, and
        // versionToken then reports "empty" for it.
        return SyncState(records + (op.seriesId to SharedRecord(op.seriesId, mergedFields, tombstone)))
    }

    /**
     * Ops are applied in list order. The outcome depends on that order only where stamps tie.
     */
    fun applyAll(ops: List<SyncOp>): SyncState = ops.fold(this) { acc, op -> acc.apply(op) }

    // Merge two states: per field the higher stamp wins, and the later tombstone is kept.
    // A record only one side holds is taken as it is.
    fun mergedWith(other: SyncState): SyncState {
        val out = records.toMutableMap()
        for ((id, them) in other.records) {
            val mine = out[id]
            if (mine == null) { out[id] = them; continue }
            val fields = mine.fields.toMutableMap()
            for ((field, theirs) in them.fields) {
                val current = fields[field]
                // On equal stamps the local value is kept, so equal-stamped but different values
                // resolve in favour of this side.
                if (current == null || theirs.stamp > current.stamp) fields[field] = theirs
            }
            // This is null only when neither side has a tombstone.
            val tombstone = listOfNotNull(mine.tombstone, them.tombstone).maxOrNull()
            out[id] = SharedRecord(id, fields, tombstone)
        }
        return SyncState(out)
    }

    // Durable checkpoint form: keeps per-field stamps and tombstones, ordered by record id and
    // then by field name.
    fun toCheckpointRecords(): List<CheckpointRecord> =
        records.values.sortedBy { it.seriesId }.map { r ->
            CheckpointRecord(
                id = r.seriesId,
                fields = r.fields.entries.sortedBy { it.key.name }.map { (field, sv) ->
                    CheckpointField(field = field, stamp = sv.stamp, value = sv.value)
                },
                tombstone = r.tombstone,
            )
        }

    private fun mergeFields(
        existing: Map<SharedField, StampedValue>,
        op: SyncOp,
    ): Map<SharedField, StampedValue> {
        val out = existing.toMutableMap()
        for ((field, value) in op.fields) {
            val current = out[field]
            // The comparison is strict, so an op whose stamp equals the field's current stamp is
            // ignored, and replaying the same op changes nothing.
            if (current == null || op.stamp > current.stamp) out[field] = StampedValue(value, op.stamp)
        }
        return out
    }

    private fun mergeTombstone(existing: SharedStamp?, op: SyncOp): SharedStamp? =
        when {
            // A non-deleting op never clears an existing tombstone, whatever its stamp.
            !op.deleted -> existing
            existing == null -> op.stamp
            op.stamp > existing -> op.stamp
            else -> existing
        }

    companion object {
        fun empty(): SyncState = SyncState(emptyMap())

        // Rebuild state from checkpoint records, with their field stamps and tombstones.
        fun fromCheckpoint(records: List<CheckpointRecord>): SyncState =
            SyncState(
                records.associate { r ->
                    r.id to SharedRecord(
                        seriesId = r.id,
                        fields = r.fields.associate { it.field to StampedValue(it.value, it.stamp) },
                        tombstone = r.tombstone,
                    )
                },
            )
    }
}
