package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRecordChange
import com.ralrazo.sharing.sync.models.SharedStamp
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/** The unsealed shape of a sync op: what one writer asserts about one record. */
class SyncOp(
    val seriesId: String,
    val stamp: SharedStamp,
    val fields: Map<SharedField, SharedValue?>,
    val deleted: Boolean = false,
) {
    /** The op as bytes ready to seal, encoded in the record change's own wire format. */
    fun serialise(): ByteArray =
        wireJson.encodeToString(SharedRecordChange.serializer(), SharedRecordChange(seriesId, stamp, fields, deleted)).encodeToByteArray()

    companion object {
        /**
         * Read an operation back out of its serialised bytes. Unknown keys in the entry are ignored
         * rather than rejected.
         */
        fun deserialise(bytes: ByteArray): SyncOp {
            // Malformed UTF-8 is replaced rather than rejected; JSON that does not fit the change
            // throws.
            val change = wireJson.decodeFromString(SharedRecordChange.serializer(), bytes.decodeToString())
            // The wire's recordId and changes map onto seriesId and fields, the reverse of
            // serialise.
            return SyncOp(change.recordId, change.stamp, change.changes, change.deleted)
        }

        // One instance serves both directions, so ops written and read share these settings.
        private val wireJson = Json {
            // A key a newer client writes must not fail an older decoder.
            ignoreUnknownKeys = true
            // Default values are written out rather than left implied.
            encodeDefaults = true
        }
    }
}
