package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** Options for a generated guest list: what's filled in and in what order. */
@Serializable
data class GuestListChoices(
    val goingOnly: Boolean = false,
    val unnamedPlusOnes: Boolean = true,
    val cantMakeIt: Boolean = true,
    val withoutTicket: Boolean = true,
    val reply: Boolean = true,
    val details: List<String>? = null,
    val notesColumn: Boolean = true,
    val walkInLines: Int = 5,
    val order: GuestListOrder = GuestListOrder.NAME,
    val make: GuestListFiles = GuestListFiles.BOTH,
    val forDate: String? = null,
)
