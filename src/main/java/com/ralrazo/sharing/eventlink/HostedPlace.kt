package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A hosted place with its [linkIndex], optional [hostKey] and [guest], and
 * whether the organiser has been told.
 */
@Serializable
data class HostedPlace(
    val linkIndex: Int = 0,
    val hostKey: String? = null,
    val guest: PlaceGuest? = null,
    val toldOrganiser: Boolean = false,
)
