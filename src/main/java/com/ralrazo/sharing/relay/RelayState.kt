/*
 * Holds a relay's serializable state: lanes, nested cursor marks, push entries, membership,
 * billing, snapshot and removal data, with summaries() and postedCursors() turning lanes and
 * cursor marks into LaneSummary maps.
 */
package com.ralrazo.sharing.relay

import com.ralrazo.sharing.sync.LaneSummary
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty or null, and paidUntilMillis is read
 * from and written to the key "paidUntil".
 */
@Serializable
data class RelayState(
    val lanes: Map<String, RelayLane> = emptyMap(),
    val cursors: Map<String, Map<String, RelayLane>> = emptyMap(),
    val push: List<String> = emptyList(),
    val membershipHead: String? = null,
    val tier: String? = null,
    @SerialName("paidUntil") val paidUntilMillis: Long? = null,
    val snapshot: RelaySnapshotMark? = null,
    val removed: Map<String, Long> = emptyMap(),
    val rejoining: Map<String, Long> = emptyMap(),
) {
    /** Count and head of each lane, keyed like [lanes]. */
    fun summaries(): Map<String, LaneSummary> =
        lanes.mapValues { (_, lane) -> LaneSummary(lane.count, lane.head) }

    /**
     * Keeps both key levels of cursors and reduces each inner mark to its count and head.
     */
    fun postedCursors(): Map<String, Map<String, LaneSummary>> =
        cursors.mapValues { (_, marks) -> marks.mapValues { (_, mark) -> LaneSummary(mark.count, mark.head) } }
}
