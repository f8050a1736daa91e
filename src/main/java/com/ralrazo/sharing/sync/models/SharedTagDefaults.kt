package com.ralrazo.sharing.sync.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.TagDefaults
import com.ralrazo.sharing.sync.EventSeriesMapping
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A tag's default timing, alerts, and membership rules on the shared payload. */
@Serializable
data class SharedTagDefaults(
    /** All-day default for tag-created entries. */
    @SerialName("allDay") val isAllDay: Boolean? = null,
    @SerialName("start") val startTime: String? = null,
    @SerialName("minutes") val durationMinutes: Int? = null,
    @SerialName("rule") val dslRule: String? = null,
    @SerialName("alerts") val alerts: List<SharedAlert> = emptyList(),
    /** Encoded view visibility; null when unset. */
    @SerialName("views") val visibility: List<String>? = null,
    /** Overall alerts disabled by default for entries with this tag. */
    @SerialName("offOverall") val disabledOverallAlerts: List<String> = emptyList(),
    /** Default location for tag-created entries. */
    @SerialName("location") val location: SharedLocation? = null,
    /** Members excluded by default when this tag is applied. */
    @SerialName("excludedMembers") val excludedMembers: List<String> = emptyList(),
    /** Default note paths for tag-created entries. */
    @SerialName("notePaths") val notePaths: List<String> = emptyList(),
    /** Default links for tag-created entries. */
    @SerialName("links") val links: List<SharedTagLink> = emptyList(),
    /** Default external calendars for tag-created entries, shared as-is. */
    @SerialName("externalCalendars") val externalCalendars: Map<String, String?> = emptyMap(),
) {
    fun toTagDefaults() =
        TagDefaults(
            isAllDay = isAllDay,
            defaultStartTime = startTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
            defaultDuration = durationMinutes?.let { Duration(minutes = it) },
            defaultDslRule = dslRule,
            alarmNotifications = alerts.mapNotNull { it.toEventAlert() },
            visibility = visibility?.let { EventSeriesMapping.decodeVisibility(it) },
            disabledOverallAlerts = disabledOverallAlerts.toSet(),
            defaultLocation = location?.let { EventSeriesMapping.toLocation(it) },
            excludedMembers = excludedMembers.toSet(),
            defaultNotePaths = notePaths,
            defaultLinks = links.map { it.toEventLink() },
            defaultExternalCalendars = externalCalendars,
        )

    companion object {
        fun of(defaults: TagDefaults) =
            SharedTagDefaults(
                isAllDay = defaults.isAllDay,
                startTime = defaults.defaultStartTime?.toString(),
                durationMinutes = defaults.defaultDuration?.toTotalMinutes(),
                dslRule = defaults.defaultDslRule,
                alerts = defaults.alarmNotifications.map { SharedAlert.of(it) },
                visibility = defaults.visibility?.let { EventSeriesMapping.encodeVisibility(it) },
                disabledOverallAlerts = defaults.disabledOverallAlerts.sorted(),
                location = defaults.defaultLocation?.let { EventSeriesMapping.toSharedLocation(it) },
                excludedMembers = defaults.excludedMembers.sorted(),
                notePaths = defaults.defaultNotePaths,
                links = defaults.defaultLinks.map { SharedTagLink.of(it) },
                externalCalendars = defaults.defaultExternalCalendars,
            )
    }
}
