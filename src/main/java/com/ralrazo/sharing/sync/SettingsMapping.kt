package com.ralrazo.sharing.sync

import com.ralrazo.sharing.snapshot.SnapshotEventDefaults
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/**
 * Conversion between the app-wide event defaults and their one sync record.
 */
object SettingsMapping {

    /**
     * Unknown keys are ignored so stored JSON with extra properties still decodes, and properties
     * left at their default values are not written to the stored text.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /**
     * Fields for the app-wide defaults. The whole block is stored as a single
     * JSON text field.
     */
    fun fields(defaults: SnapshotEventDefaults): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("SETTINGS"),
        SharedField.APP_DEFAULTS to SharedValue.Text(
            json.encodeToString(SnapshotEventDefaults.serializer(), defaults),
        ),
    )

    /** The app-wide defaults in [state], or null when none is stored or it cannot be read. */
    fun appDefaults(state: SyncState): SnapshotEventDefaults? {
        val raw = state.record(RECORD_ID)?.text(SharedField.APP_DEFAULTS) ?: return null
        // Stored text that fails to decode yields null, the same as no record, instead of
        // throwing.
        return runCatching { json.decodeFromString(SnapshotEventDefaults.serializer(), raw) }
            .getOrNull()
    }

    const val RECORD_ID: String = "settings:app"
}
