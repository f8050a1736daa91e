package com.ralrazo.sharing.sync

/**
 * Which linked devices are the same phone, turned up under more than one entry
 * with the same install id.
 */
object ReplacedDevices {
    /**
     * An entry, given only as much as the decision needs about it.
     *
     * @property linkedAtMillis When the entry was linked, or null if unknown.
     * @property seenAtMillis When the device was last seen, or null if never.
     * @property vouched Whether the newest entry's older copies are retired
     *   without checking when they were last seen.
     */
    data class Linked(
        val memberId: String,
        val installId: String?,
        val linkedAtMillis: Long?,
        val seenAtMillis: Long?,
        val vouched: Boolean = false,
    )

    /**
     * The member ids of entries that are spares: when one install id turns up
     * under several entries, only the newest linked one is kept.
     */
    fun toRetire(devices: List<Linked>): Set<String> =
        devices
            // Only entries with both an install id and a linking time can be compared.
            .filter { it.installId != null && it.linkedAtMillis != null }
            .groupBy { it.installId }
            .values
            .flatMap(::replaced)
            .mapTo(mutableSetOf()) { it.memberId }

    /**
     * The older copies among entries sharing one install id that should be
     * retired in favour of the newest linked one.
     */
    private fun replaced(copies: List<Linked>): List<Linked> {
        if (copies.size < 2) return emptyList()
        // toRetire dropped null linking times, so the assertion holds; on a tie the first entry
        // wins.
        val newest = copies.maxBy { it.linkedAtMillis!! }
        // Identity, not equality, so an identical duplicate still counts as an older copy.
        val older = copies.filter { it !== newest }
        // A vouched newest entry retires every older copy outright.
        if (newest.vouched) return older
        // Otherwise only copies not seen since the newest was linked are retired.
        val newestLinkedAt = newest.linkedAtMillis!!
        // Strictly earlier: with newest linked at 1000, a copy seen at 1200 is kept, one seen at
        // 900 retired.
        return older.filter { lastAppeared(it) < newestLinkedAt }
    }

    /**
     * Missing times count as zero, so a never-seen entry falls back on its linking time.
     */
    private fun lastAppeared(device: Linked): Long =
        maxOf(device.linkedAtMillis ?: 0L, device.seenAtMillis ?: 0L)
}
