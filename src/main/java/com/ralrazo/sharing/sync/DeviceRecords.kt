package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/**
 * Device roster entries: [DEVICE][SharedRelation.DEVICE] records whose series id
 * is "device:" followed by the device id. Each carries the device's identity
 * ([DEVICE_INFO]), when it was last seen ([DEVICE_SEEN]) and an optional
 * [LOCK_REQUEST] timestamp.
 */
object DeviceRecords {

    private const val PREFIX = "device:"

    fun recordId(deviceId: String) = PREFIX + deviceId

    /** The device id a `device:` series id refers to, or null if it isn't one. */
    fun deviceId(recordId: String): String? =
        recordId.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)

    /**
     * Every field map also writes RELATION as DEVICE, so a record built from any one of them
     * passes the relation filter in readAll.
     */
    fun infoFields(info: DeviceInfo): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text(SharedRelation.DEVICE.name),
        SharedField.DEVICE_INFO to SharedValue.Text(json.encodeToString(DeviceInfo.serializer(), info)),
    )

    /**
     * Timestamps are stored as decimal text and read back with toLongOrNull, so a value that isn't
     * a number reads as null.
     */
    fun seenFields(atMillis: Long): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text(SharedRelation.DEVICE.name),
        SharedField.DEVICE_SEEN to SharedValue.Text(atMillis.toString()),
    )

    /** Stamps a lock request made at [atMillis] onto a device's record. */
    fun lockFields(atMillis: Long): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text(SharedRelation.DEVICE.name),
        SharedField.LOCK_REQUEST to SharedValue.Text(atMillis.toString()),
    )

    /** Clears a device's lock request. */
    fun unlockedFields(): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text(SharedRelation.DEVICE.name),
        SharedField.LOCK_REQUEST to SharedValue.Text(""),
    )

    /**
     * Null when the state holds no record under this device's id.
     */
    fun read(state: SyncState, deviceId: String): ReportedDevice? =
        state.record(recordId(deviceId))?.let(::reported)

    /** Every device record, keyed by device id. */
    fun readAll(state: SyncState): Map<String, ReportedDevice> =
        state.records()
            .filter { it.relation == SharedRelation.DEVICE }
            .mapNotNull { record -> deviceId(record.seriesId)?.let { it to reported(record) } }
            .toMap()

    /**
     * Missing or undecodable DEVICE_INFO gives null instead of throwing.
     */
    fun info(record: SharedRecord): DeviceInfo? =
        record.text(SharedField.DEVICE_INFO)?.let { runCatching { json.decodeFromString(DeviceInfo.serializer(), it) }.getOrNull() }

    private fun reported(record: SharedRecord) = ReportedDevice(
        info = info(record),
        seenAtMillis = record.text(SharedField.DEVICE_SEEN)?.toLongOrNull(),
        lockRequestedAtMillis = record.text(SharedField.LOCK_REQUEST)?.toLongOrNull(),
    )

    /**
     * Unknown keys are skipped, so stored JSON with fields DeviceInfo lacks still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
