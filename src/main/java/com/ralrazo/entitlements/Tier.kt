/*
 * Sets each sharing tier's stored id, monthly invite allowance and the pool that allowance is
 * drawn from.
 */
package com.ralrazo.entitlements

/**
 * The sharing tier a device has, stored by [id].
 *
 * [monthlyInvites] is how many event invites can be sent in a calendar month,
 * drawn from [invitePool]: Free 5 from each person's own, Duo 20 and Team 100
 * shared by the members.
 */
enum class Tier(
    val id: String,
    val monthlyInvites: Int,
    val invitePool: InvitePool,
) {
    /**
     * These id strings are the stored form, so changing one makes fromId stop finding tiers saved
     * under the old text.
     */
    Free("free", 5, InvitePool.Personal),
    Duo("duo", 20, InvitePool.Shared),
    Team("team", 100, InvitePool.Shared),
    ;

    /**
     * fromId compares ids exactly, so a different case or surrounding spaces give null.
     */
    companion object {
        /** The tier stored as [id], or null for null or an id no tier has. */
        fun fromId(id: String?): Tier? = entries.firstOrNull { it.id == id }
    }
}
