/*
 * Serializable location: required display text, with optional coordinates, room and floor
 * defaulting to null.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

@Serializable
data class SharedLocation(
    val displayText: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val room: String? = null,
    val floor: String? = null,
)
