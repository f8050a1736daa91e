package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.sync.models.StateCheckpoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The co-device state snapshot: a flat transfer format.
 *
 * `@SerialName`s are abbreviated to keep wire-level field names short.
 * `encodeDefaults = false` (see [CoDeviceSnapshotCodec]) drops every field
 * still at its default value, not just empty collections. Since
 * `region`/`eventDefaults` default to `null`, a snapshot without them
 * omits those fields on the wire entirely.
 *
 * `eventDefaults` is the calendar's active [SnapshotEventDefaults].
 */
@Serializable
data class CoDeviceSnapshot(
    @SerialName("v")
    val version: Int = VERSION,
    @SerialName("cp")
    val checkpoint: StateCheckpoint,
    @SerialName("tags")
    val tags: List<SnapshotTag> = emptyList(),
    @SerialName("slugs")
    val slugs: List<SnapshotSlug> = emptyList(),
    @SerialName("dates")
    val categoryDates: Map<String, Map<String, List<String>>> = emptyMap(),
    @SerialName("region")
    val region: String? = null,
    @SerialName("defaults")
    val eventDefaults: SnapshotEventDefaults? = null,
) {
    companion object {
        /**
         * The codec drops defaults, so a snapshot at this version is sent without "v" and the
         * reader fills in its own VERSION. After raising this, older payloads lacking "v" decode
         * as the new version.
         */
        const val VERSION = 1
    }
}
