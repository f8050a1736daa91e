package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A link record together with its capacity. */
@Serializable
data class AnyoneLink(
    val link: LinkRecord,
    val capacity: Int,
)
