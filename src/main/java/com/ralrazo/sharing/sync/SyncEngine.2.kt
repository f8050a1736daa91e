package com.ralrazo.sharing.sync

const val CALENDAR_KEY_BYTES = 32

const val COMPACT_KEEP = 200

/** Upper bound on the unchecked ops kept per lane. */
const val MAX_UNCHECKED_PER_LANE = 10_000
const val COMPACT_MINIMUM = 300

/**
 * Whether [op] is one that [CalendarGrants], [CalendarKeysSupport] or [MemberNameRecords] reads from
 * every member's every device, not only from its own author's lane.
 */
internal fun readByEveryMember(op: SyncOp): Boolean =
    CalendarGrants.isGrant(op) || CalendarKeysSupport.isSupport(op)
        || MemberNameRecords.isName(op)

/**
 * Each pair of hex digits becomes one byte, so "0aff" gives [10, -1]; an odd trailing digit is
 * dropped and a non-hex pair throws.
 */
internal fun String.hexToBytes(): ByteArray {
    val out = ByteArray(length / 2)
    for (i in out.indices) out[i] = substring(2 * i, 2 * i + 2).toInt(16).toByte()
    return out
}
