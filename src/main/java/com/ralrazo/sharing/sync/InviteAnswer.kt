package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/** An answer to an invite request. */
@Serializable
data class InviteAnswer(
    val done: Boolean,
    /** The error text; null when there is none. */
    val problem: String? = null,
    val at: Long,
)
