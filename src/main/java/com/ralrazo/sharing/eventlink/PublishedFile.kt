package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────
// DTO données — fichiers publiés
// ─────────────────────────────────────────────────────────────

/**
 * Métadonnées d'un fichier publié.
 *
 * @param name           Nom original du fichier (ex. "rapport.pdf")
 * @param size           Taille du fichier en octets
 * @param sha256         Digest SHA-256 du fichier
 * @param key            Clé associée au fichier
 * @param mediaType      MIME type
 * @param availableUntil Limite de disponibilité du fichier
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
