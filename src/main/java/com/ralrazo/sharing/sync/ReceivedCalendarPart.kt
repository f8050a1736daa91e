package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

// Which receiver calendar a received event copy is synced into.
@Serializable
data class ReceivedCalendarPart(
    // Whether the copy is currently placed on this calendar.
    val onCalendar: Boolean,
    // Ids of the calendar events placed for the current copy.
    val eventIds: List<String> = emptyList(),
    // Ids of superseded copies whose events are still on the calendar.
    val struckEventIds: List<String> = emptyList(),
)
