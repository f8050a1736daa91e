/*
 * Carries sharing settings as a serializable value whose fields all default, so missing keys
 * decode to null, empty lists or false.
 */
package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

@Serializable data class ShareOptions(
    val from: String? = null,
    val notesToSend: List<String> = emptyList(),
    val details: List<InviteDetail> = emptyList(),
    val showAsTyped: Boolean = false,
)
