package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * One invitation, ready to be encoded.
 */
@Serializable
data class InviteDraft(
    val id: String,
    val name: String,
    val values: Map<String, String> = emptyMap(),
    val personalNote: String? = null,
    val ticket: Boolean = false,
    val plusOnes: Int = 0,
)
