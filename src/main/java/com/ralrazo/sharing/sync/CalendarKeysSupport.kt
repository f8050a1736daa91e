package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * "This device reads the Calendar key, not just the Timeline key."
 *
 * Each device writes a small record carrying [VERSION] when it comes to read
 * the Calendar's own key. From that record every device learns who can be
 * switched over, with nothing new to send.
 */
object CalendarKeysSupport {
    /**
     * Written as decimal text. Any value of at least 1 counts as support, so records from a higher
     * version still count.
     */
    const val VERSION = 1

    // Prefix of each device's own support record: "calendar-keys:<deviceId>".
    private const val PREFIX = "calendar-keys:"

    /** The record id that reports [deviceId]'s Calendar-key support. */
    fun recordId(deviceId: String): String = PREFIX + deviceId

    /** The fields a device writes to declare that it reads the Calendar's key. */
    fun fields(): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("CALENDAR_KEYS"),
        SharedField.CALENDAR_KEYS to SharedValue.Text(VERSION.toString()),
    )

    /** Whether [op] touches a Calendar-key support record. */
    fun isSupport(op: SyncOp): Boolean = op.seriesId.startsWith(PREFIX)

    /**
     * Whether a message in a group lane owned by [laneOwner] may write [op]: a
     * support record only as one's OWN (the lane's owner), never naming another
     * device.
     */
    fun mayWrite(laneOwner: String, op: SyncOp): Boolean =
        !isSupport(op) || op.seriesId == recordId(laneOwner)

    /** Whether [deviceId] has reported it reads the Calendar's own key. */
    fun supports(state: SyncState, deviceId: String): Boolean {
        // With no record, or no CALENDAR_KEYS field, the device counts as not supporting.
        val record = state.record(recordId(deviceId)) ?: return false
        val text = record.text(SharedField.CALENDAR_KEYS) ?: return false
        // Non-numeric text counts as unsupported. For example, "1" and "2" pass, while "0" and
        // "v1" fail.
        return (text.toIntOrNull() ?: return false) >= 1
    }
}
