package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A named invite detail, optionally shown on the ticket. */
@Serializable
data class InviteDetail(
    val name: String,
    val onTicket: Boolean = false,
)
