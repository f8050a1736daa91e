package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// Data: published files
// ─────────────────────────────────────────────────────────────

/**
 * The metadata of a published file.
 *
 * @param name           The file's original name (e.g. "report.pdf")
 * @param size           The file's size in bytes
 * @param sha256         The file's SHA-256 digest
 * @param key            The key that goes with the file
 * @param mediaType      MIME type
 * @param availableUntil Until when the file is available
 */
@Serializable
data class PublishedFile(
    val name: String,
    val size: Long,
    val sha256: String,
    val key: String,
    val mediaType: String? = null,
    val availableUntil: Long,
)
