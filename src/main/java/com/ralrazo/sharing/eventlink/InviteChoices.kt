package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** The full picture the host saved: one set of options, many invitees. */
@Serializable
data class InviteChoices(
    val options: ShareOptions,
    val invites: List<InviteDraft>,
    /** Capacity for anyone with the link; null when not set. */
    val anyoneCapacity: Int? = null,
)
