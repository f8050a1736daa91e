package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

// One guest of a place, with their answer.
@Serializable
data class PlaceGuest(val name: String, val answer: String, val at: Long)
