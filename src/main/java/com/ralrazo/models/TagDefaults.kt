package com.ralrazo.models

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import kotlinx.datetime.LocalTime

/** What a new entry takes from a tag; null or empty means the tag sets nothing there. */
data class TagDefaults(
    val isAllDay: Boolean? = null,
    val defaultStartTime: LocalTime? = null,
    val defaultDuration: Duration? = null,
    val defaultDslRule: String? = null,
    val alarmNotifications: List<EventAlert> = emptyList(),
    val visibility: ViewVisibility? = null,
    /** Ids of the overall alerts switched off for entries with this tag. */
    val disabledOverallAlerts: Set<String> = emptySet(),
    val defaultLocation: Location? = null,
    /** Members left out when this tag is applied. */
    val excludedMembers: Set<String> = emptySet(),
    val defaultNotePaths: List<String> = emptyList(),
    val defaultLinks: List<EventLink> = emptyList(),
    /** External calendar id to its account, or null, as the app stores them. */
    val defaultExternalCalendars: Map<String, String?> = emptyMap(),
)
