/*
 * Models one calendar entry with its repeat rule, its inner events and the variants that replace
 * single occurrences. Its repeat fields (startDate, dslRule, endDate, occurrenceLimit) are what
 * CoreRuleOccurrenceExpander turns into dates. The secondary constructor fills every field it does
 * not take with neutral values: no tags or location, EventTag.none's colours, a standalone Event,
 * OnSchedule recurrence, visible in every view, nobody in editableBy, and default inherit and
 * alert settings. The time extension reads the start anchor's time. excludedVariantIds, alerts,
 * innerEvents and variantEvents are mutable collections held by reference, so copy() shares them
 * with the original, and a change made through either copy shows in both.
 */
package com.ralrazo.models

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A calendar entry and its repeats: it starts on [startDate] at [startAnchor] and repeats by
 * [dslRule] (blank for once) until [endDate] or [occurrenceLimit] occurrences, whichever comes
 * first. Inner events hang off it ([innerEvents]), and so do variants that replace single
 * occurrences ([variantEvents]).
 *
 * The declared fields, the inner anchor and its offsets, and the alert settings are the template
 * fields co-devices replicate.
 *
 * @param endDate the last date an occurrence may fall on, or null for no end.
 * @param spanEndDate the last day of an entry that spans several days, or null.
 * @param onCalendarOf the members whose calendars the entry is on.
 */
data class EventSeries(
    val id: String,
    val title: String,
    val slug: String,
    val eventColour: ColourLightDark,
    val startAnchor: DateTimeAnchor,
    val endAnchor: DateTimeAnchor,
    val tags: List<EventTag>,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val spanEndDate: LocalDate?,
    val dslRule: String,
    val qualifier: String?,
    val duration: Duration,
    val location: Location?,
    val allDay: Boolean,
    val kind: CalendarItemKind,
    val relation: EventRelation,
    val recurrenceAnchor: RecurrenceAnchor,
    val doNotInterrupt: Boolean,
    val visibility: ViewVisibility,
    val occurrenceLimit: Int?,
    /** Ids of variants that no longer replace their occurrence. */
    val excludedVariantIds: MutableSet<String>,
    val onCalendarOf: Set<String>,
    val editableBy: Set<String>,
    val declaredTime: Inheritable<LocalTime> = Inheritable.Inherit,
    val declaredDuration: Inheritable<Duration> = Inheritable.Inherit,
    val declaredEnd: Inheritable<LocalTime> = Inheritable.Inherit,
    val innerAnchor: InnerEventAnchor = InnerEventAnchor.ParentStart,
    val innerAnchorOffsetDays: Int = 0,
    val innerAnchorOffsetMinutes: Int = 0,
    val followsBaseAlerts: Boolean = true,
    /** Ids of the default alerts switched off for this series; see [DisabledDefaultAlerts]. */
    val disabledDefaultAlerts: Set<String> = emptySet(),
    val alerts: MutableList<EventAlert> = mutableListOf(),
    val innerEvents: MutableList<EventSeries> = mutableListOf(),
    val variantEvents: MutableList<EventSeries> = mutableListOf(),
    val parentId: String? = null,
    val draft: Boolean = false,
    val ownerId: String? = null,
) {
    /**
     * A standalone entry on [members]' calendars, with no tags, location or alerts, in
     * [EventTag.none]'s colours.
     */
    constructor(
        id: String,
        title: String,
        startDateTime: DateTimeAnchor,
        endDateTime: DateTimeAnchor,
        anchorDate: LocalDate,
        repeatUntilDate: LocalDate?,
        rule: String,
        duration: Duration,
        isAllDay: Boolean,
        occurrenceLimit: Int?,
        members: Set<String>,
    ) : this(
        id = id,
        title = title,
        slug = "",
        eventColour = ColourLightDark(EventTag.none.lightModeColour, EventTag.none.darkModeColour),
        startAnchor = startDateTime,
        endAnchor = endDateTime,
        tags = emptyList(),
        startDate = anchorDate,
        endDate = repeatUntilDate,
        spanEndDate = null,
        dslRule = rule,
        qualifier = null,
        duration = duration,
        location = null,
        allDay = isAllDay,
        kind = CalendarItemKind.Event,
        relation = EventRelation.Standalone,
        recurrenceAnchor = RecurrenceAnchor.OnSchedule,
        doNotInterrupt = false,
        visibility = ViewVisibility.ALL_VISIBLE,
        occurrenceLimit = occurrenceLimit,
        excludedVariantIds = mutableSetOf(),
        onCalendarOf = members,
        editableBy = emptySet(),
    )

    // Adds in place; because a data class's equals and hashCode cover innerEvents, the series'
    // hash changes, so it must not be changed while it is a key in a hash set or map.
    fun addInnerEvent(event: EventSeries) {
        innerEvents.add(event)
    }

    // Adds in place like addInnerEvent, with the same effect on equality, and through any copy()
    // that shares the list.
    fun addVariantEvent(event: EventSeries) {
        variantEvents.add(event)
    }
}

/** The series' start time, from its start anchor. */
val EventSeries.time: LocalTime get() = startAnchor.time
