package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A guest's [answer] for one [link], stored under the guest's [slot] and [name]. */
@Serializable
data class PlusOneReport(
    val slot: Int,
    val link: Int,
    val name: String,
    val answer: String,
)
