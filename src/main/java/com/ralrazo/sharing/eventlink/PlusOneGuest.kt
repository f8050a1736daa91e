package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

// One plus-one guest, with their answer and link.
@Serializable
data class PlusOneGuest(val name: String, val answer: String, val link: Int, val at: Long)
