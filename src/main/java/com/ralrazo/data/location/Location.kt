package com.ralrazo.data.location

/** Where an event takes place: the text shown, with coordinates, room and floor when known. */
data class Location(
    val displayText: String,
    val lat: Double?,
    val lon: Double?,
    val room: String?,
    val floor: String?,
)
