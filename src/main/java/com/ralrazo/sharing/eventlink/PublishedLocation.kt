/*
 * Holds a location's display text, with optional coordinates and map data, for
 * kotlinx.serialization.
 */
package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * Only displayText is required when decoding, because every other property has a null default.
 */
@Serializable
data class PublishedLocation(
    val displayText: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    // Optional map file.
    val map: PublishedFile? = null,
    val mapImage: String? = null,
    val mapImageType: String? = null,
    val mapAttribution: String? = null,
)
