package com.ralrazo.sharing.sync

/**
 * One invite a phone has asked of its user: the [request], the user's
 * [answer] once decided, and who [askedBy].
 */
data class AskedOfPhone(
    val request: InviteRequest,
    /** The user's decision, or `null` while the question is still waiting. */
    val answer: InviteAnswer?,
    /** The member that raised the question. */
    val askedBy: String,
)
