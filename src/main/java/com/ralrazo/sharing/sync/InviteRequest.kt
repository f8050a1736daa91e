package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.InviteChoices

import kotlinx.serialization.Serializable

/**
 * A request to the phone that owns the shared event.
 *
 * Carries the **asker's choices** rather than an instruction.
 */
@Serializable
data class InviteRequest(
    /** Request id. */
    val id: String,
    /** The shared event the request concerns. */
    val eventId: String,
    /** [PUBLISH], [WITHDRAW], [CANCEL], [CHECK_REPLIES], or [GUEST_LIST]. */
    val action: String,
    /** The asker's per-guest delivery decisions. */
    val choices: InviteChoices? = null,
    /** The asker's guests. */
    val guestList: GuestListChoices? = null,
    /** Creation time; requests are ordered by it. */
    val at: Long,
) {
    /**
     * These strings are written into the encoded request, so renaming one leaves requests already
     * stored carrying the old value.
     */
    companion object {
        const val PUBLISH = "publish"
        const val WITHDRAW = "withdraw"
        const val CANCEL = "cancel"
        const val CHECK_REPLIES = "check-replies"
        const val GUEST_LIST = "guest-list"
    }
}
