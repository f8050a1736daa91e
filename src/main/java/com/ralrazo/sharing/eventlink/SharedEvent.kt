package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** Everything remembered about one shared event. */
@Serializable
data class SharedEvent(
    val eventId: String,
    val options: ShareOptions,
    val invites: List<Invite> = emptyList(),
    val anyone: AnyoneLink? = null,
    val retired: List<LinkRecord> = emptyList(),
    val uninvited: List<LinkRecord> = emptyList(),
    /** Null while the share is live. */
    val withdrawnAt: Long? = null,
    /** Null while the event stands. */
    val cancelledAt: Long? = null,
    /** Null until a cancel closes the share to replies. */
    val closedAt: Long? = null,
    /** The notes sent with the event. */
    val notes: List<PublishedNote> = emptyList(),
    /** Guest-list state; every field defaults to absent / off. */
    val guestList: GuestListChoices = GuestListChoices(),
) {
    /**
     * Only withdrawal ends the share, so a cancelled event with cancelledAt set still counts as
     * live.
     */
    val isLive get() = withdrawnAt == null

    /**
     * Returns null when no invite has this id; if ids repeat, the first in list order wins.
     */
    fun invite(id: String): Invite? = invites.find { it.id == id }

    /** Every invite link, each place's links, and the anyone-link if there is one. */
    fun allLinks(): List<LinkRecord> =
        invites.flatMap { invite -> listOf(invite.link) + invite.places.flatMap { it.links } } +
            listOfNotNull(anyone?.link)

    /** The latest expiry across all links, or 0 when there are none. */
    val expiresAt: Long
        get() = allLinks().maxOfOrNull { it.expiresAt } ?: 0
}
