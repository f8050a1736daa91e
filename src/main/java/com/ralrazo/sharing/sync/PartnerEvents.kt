package com.ralrazo.sharing.sync

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/**
 * The partner's own events: each inbound series rebuilt from its synced fields and
 * expanded over the visible range. A hidden one is shown as a *Busy* stand-in at the
 * partner's dates and recurrence.
 */
object PartnerEvents {

    /** Default length (minutes) when a hidden event carries no duration. */
    private const val DEFAULT_MINUTES = 60
    const val BUSY_TITLE = "Busy"

    /**
     * Expanded instances per date for the window, sorted by time and title. Series in
     * [ownIds] are excluded.
     */
    fun instancesFor(
        state: SyncState,
        owner: EventOwner,
        windowStart: LocalDate,
        windowEnd: LocalDate,
        ownIds: Set<String> = emptySet(),
    ): Map<LocalDate, List<EventInstance>> {
        // Series whose ids are in ownIds are dropped before expansion, so they never produce
        // instances.
        val instances = state.baseRecords()
            .filterNot { it.seriesId in ownIds }
            .flatMap { occurrencesOf(it, state, owner, windowStart, windowEnd) }
        // Only dates with at least one occurrence become keys. Within a date, instances sort by
        // time, and equal times sort by title.
        return instances.groupBy { it.occurrenceDate }
            .mapValues { (_, events) -> events.sortedWith(compareBy({ it.time }, { it.title })) }
    }

    /** One synced event's occurrences in the window: the partner's own, or, when hidden, the Busy stand-in's. */
    private fun occurrencesOf(
        record: SharedRecord,
        state: SyncState,
        owner: EventOwner,
        windowStart: LocalDate,
        windowEnd: LocalDate,
    ): List<EventInstance> {
        // A series that cannot be built (for example, a hidden record with no usable start date)
        // contributes no occurrences.
        val event = seriesFor(record, state) ?: return emptyList()
        return CoreRuleOccurrenceExpander.expand(event, windowStart, windowEnd).map { occurrenceDate ->
            EventInstance(
                series = event,
                occurrenceDate = occurrenceDate,
                owner = owner,
                isShared = record.isHidden,
            )
        }
    }

    /** The series to show: the partner's own, or a Busy stand-in when hidden. */
    private fun seriesFor(record: SharedRecord, state: SyncState): EventSeries? {
        // Hidden records skip the INNER and VARIANT children, so only their dates, time and
        // recurrence carry over.
        if (record.isHidden) return busySeries(record)
        return EventSeriesMapping.rebuildEventSeries(
            record,
            state.children(record.seriesId, SharedRelation.INNER),
            state.children(record.seriesId, SharedRelation.VARIANT),
        )
    }

    /**
     * A hidden event as a Busy series at the partner's dates, time and recurrence;
     * null when the start date is missing or unparsable.
     */
    fun busySeries(record: SharedRecord): EventSeries? {
        // Without a parsable start date there is nothing to anchor, so the caller shows nothing
        // for this record.
        val date = record.parseDate(SharedField.START_DATE) ?: return null
        val minutes = record.number(SharedField.DURATION_MINUTES) ?: DEFAULT_MINUTES
        // A missing or unparsable time falls back to midnight.
        val time = record.time(SharedField.TIME)
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: LocalTime(0, 0, 0, 0)
        // Minutes split into hours and remainder, so 90 becomes 1 h 30 min. The end date moves
        // forward by end.daysOffset days.
        val end = plusDuration(time, Duration(hours = minutes / 60, minutes = minutes % 60))
        return EventSeries(
            id = record.seriesId,
            title = BUSY_TITLE,
            startDateTime = DateTimeAnchor.floating(date, time),
            endDateTime = DateTimeAnchor.floating(date.plus(end.daysOffset, DateTimeUnit.DAY), end.time),
            anchorDate = date,
            repeatUntilDate = record.parseDate(SharedField.END_DATE),
            rule = EventSeriesMapping.incomingRule(record.text(SharedField.DSL_RULE).orEmpty()),
            duration = Duration(hours = minutes / 60, minutes = minutes % 60),
            isAllDay = record.flag(SharedField.ALL_DAY),
            occurrenceLimit = record.number(SharedField.OCCURRENCE_LIMIT),
            members = record.ids(SharedField.ON_CALENDAR_OF).toSet(),
        )
    }

    /** The date stored under [field], or null when missing or unparsable. */
    private fun SharedRecord.parseDate(field: SharedField): LocalDate? =
        date(field)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}
