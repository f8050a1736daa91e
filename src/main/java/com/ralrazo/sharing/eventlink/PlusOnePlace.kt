package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A plus-one place: its [slot], the [links] it belongs to, and the [guest] holding it, or null while it is free. */
@Serializable
data class PlusOnePlace(
    val slot: Int,
    val links: List<LinkRecord>,
    val guest: PlusOneGuest? = null,
)
