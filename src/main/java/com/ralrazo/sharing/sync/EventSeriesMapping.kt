/*
 * Converts between an EventSeries tree and flat per-series field maps for syncing, and supplies
 * the minutes and Duration conversions that the duration field uses. flatten emits the base
 * record, then one record for each inner and variant child, each tagged with its relation and
 * parent id. rebuildAll reads the base records from a SyncState, gathers each base's children by
 * relation, and hands them to rebuildEventSeries. Decoding is lenient: unparseable dates, times,
 * colours, enum names and visibility lists fall back to defaults. Only a hidden record, or a
 * missing title or start date, drops a series.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.data_classes.Duration
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.CalendarView
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.Visibility
import com.ralrazo.models.normalisedTags
import com.ralrazo.models.time
import com.ralrazo.sharing.SharingConfiguration
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedLocation
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedTag
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.example.cal.rules.utils.RuleSpelling
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/** Local `Duration` (days, hours and minutes) → minutes. */
fun Duration.totalMinutes(): Int = days * MINUTES_IN_DAY + hours * 60 + minutes

/** Minutes → local `Duration` (whole days, then hours and minutes); `null` gives one hour. */
fun Int?.toDuration(): Duration {
    // A null arrives here when a received record carries no DURATION_MINUTES.
    if (this == null) return Duration(1)
    // Passes the hour remainder, the minute remainder and the whole days, in that order; for
    // example, 1530 minutes gives 1, 30 and 1.
    return Duration(
        this % MINUTES_IN_DAY / 60,
        this % 60,
        this / MINUTES_IN_DAY,
    )
}

private const val MINUTES_IN_DAY = 1440

/**
 * Two-way mapping between an [EventSeries] tree and the flat sync records.
 *
 * A series and its inner and variant children are flattened into relation-tagged
 * records, and the tree is rebuilt from those records. The parent/child structure
 * lives entirely in each child's `parentId` and relation.
 */
internal object EventSeriesMapping {

    /** Render a rule for the wire, honouring [SharingConfiguration.legacyRuleSpelling]. */
    fun outgoingRule(rule: String): String =
        if (SharingConfiguration.legacyRuleSpelling()) RuleSpelling.legacy(rule) else rule

    /** Modernise a received rule's spelling only. */
    fun incomingRule(rule: String): String = RuleSpelling.modernise(rule)

    /** Walk a whole series tree into the flat records, in deterministic order. */
    fun flatten(series: EventSeries): List<FlatRecord> = buildList {
        // The base comes first, then the inner children, then the variants, each in list order.
        // Only direct children are walked, which matches rebuildEventSeries, since it rebuilds
        // each child without children of its own.
        add(FlatRecord(series.id, fieldsOf(series, SharedRelation.BASE, parentId = null)))
        series.innerEvents.forEach { child ->
            add(FlatRecord(child.id, fieldsOf(child, SharedRelation.INNER, parentId = series.id)))
        }
        series.variantEvents.forEach { child ->
            add(FlatRecord(child.id, fieldsOf(child, SharedRelation.VARIANT, parentId = series.id)))
        }
    }

    /**
     * Every record gets the same key set: an optional value maps to null instead of being left
     * out, and HIDDEN is always null here. The excluded variant ids are sorted, so equal sets
     * produce equal records.
     */
    private fun fieldsOf(
        event: EventSeries,
        relation: SharedRelation,
        parentId: String?,
    ): Map<SharedField, SharedValue?> = mapOf(
        SharedField.TITLE to SharedValue.Text(event.title),
        SharedField.SLUG to SharedValue.Text(event.slug),
        SharedField.START_DATE to SharedValue.Date(event.startDate),
        SharedField.END_DATE to event.endDate?.let(SharedValue::Date),
        SharedField.SPAN_END_DATE to event.spanEndDate?.let(SharedValue::Date),
        SharedField.TIME to SharedValue.Time(event.time),
        SharedField.DURATION_MINUTES to SharedValue.Number(event.duration.totalMinutes()),
        SharedField.ALL_DAY to SharedValue.Flag(event.allDay),
        SharedField.DSL_RULE to SharedValue.Text(outgoingRule(event.dslRule)),
        SharedField.COLOUR_LIGHT to SharedValue.Text(event.eventColour.lightColour.hex),
        SharedField.COLOUR_DARK to SharedValue.Text(event.eventColour.darkColour.hex),
        SharedField.TAGS to SharedValue.Tags(event.tags.map { toSharedTag(it) }),
        SharedField.LOCATION to event.location?.let { SharedValue.Place(toSharedLocation(it)) },
        SharedField.QUALIFIER to event.qualifier?.let(SharedValue::Text),
        SharedField.KIND to SharedValue.Text(event.kind.name),
        SharedField.RECURRENCE_ANCHOR to SharedValue.Text(event.recurrenceAnchor.name),
        SharedField.DO_NOT_INTERRUPT to SharedValue.Flag(event.doNotInterrupt),
        SharedField.VISIBILITY to SharedValue.Views(encodeVisibility(event.visibility)),
        SharedField.OCCURRENCE_LIMIT to event.occurrenceLimit?.let(SharedValue::Number),
        SharedField.START_INPUT_TIME to event.startAnchor.inputTime?.let(SharedValue::Time),
        SharedField.START_INPUT_TIME_ZONE to event.startAnchor.inputTimeZone?.let(SharedValue::Text),
        SharedField.START_INPUT_TIME_ZONE_SAID to event.startAnchor.inputTimeZoneSaid?.let(SharedValue::Text),
        SharedField.END_INPUT_TIME to event.endAnchor.inputTime?.let(SharedValue::Time),
        SharedField.END_INPUT_TIME_ZONE to event.endAnchor.inputTimeZone?.let(SharedValue::Text),
        SharedField.END_INPUT_TIME_ZONE_SAID to event.endAnchor.inputTimeZoneSaid?.let(SharedValue::Text),
        SharedField.EXCLUDED_VARIANT_IDS to SharedValue.Ids(event.excludedVariantIds.sorted()),
        SharedField.PARENT_ID to parentId?.let(SharedValue::Text),
        SharedField.RELATION to SharedValue.Text(relation.name),
        SharedField.ON_CALENDAR_OF to memberIdsOrAbsent(event.onCalendarOf, relation),
        SharedField.EDITABLE_BY to memberIdsOrAbsent(event.editableBy, relation),
        SharedField.HIDDEN to null,
    )

    /** Members only ever travel on the base record, and only when there are any. */
    private fun memberIdsOrAbsent(memberIds: Set<String>, relation: SharedRelation): SharedValue? =
        if (relation == SharedRelation.BASE && memberIds.isNotEmpty()) SharedValue.Ids(memberIds.sorted()) else null

    /** Rebuild the shared tree from the flat state. Hidden series are omitted. */
    fun rebuildAll(state: SyncState): List<EventSeries> =
        state.baseRecords().mapNotNull { base ->
            rebuildEventSeries(
                record = base,
                inner = state.children(base.seriesId, SharedRelation.INNER),
                variants = state.children(base.seriesId, SharedRelation.VARIANT),
            )
        }

    /**
     * Rebuild one object and its children. Returns null when the record is hidden or
     * its title or start date is missing or will not parse.
     */
    fun rebuildEventSeries(
        record: SharedRecord,
        inner: List<SharedRecord> = emptyList(),
        variants: List<SharedRecord> = emptyList(),
    ): EventSeries? {
        // A hidden record yields null, and rebuildAll then leaves that series out; a hidden child
        // is likewise left out of its parent.
        if (record.isHidden) return null
        val title = record.text(SharedField.TITLE) ?: return null
        // localDate turns both an absent start date and one that will not parse into null, so
        // either case drops the record.
        val startDate = record.localDate(SharedField.START_DATE) ?: return null
        val tags = normalisedTags(record.tags(SharedField.TAGS).map { toEventTag(it) })

        // A missing start time means midnight; the end is the start plus the duration.
        val startTime = record.localTime(SharedField.TIME) ?: LocalTime(0, 0)
        // A missing duration becomes one hour through toDuration.
        val duration = record.number(SharedField.DURATION_MINUTES).toDuration()
        val endAt = plusDuration(startTime, duration)
        // This date only feeds the end anchor: it is the start date moved by the day offset that
        // plusDuration reports for the end time. The series' own endDate below comes separately
        // from END_DATE.
        val endDate = startDate.plus(endAt.daysOffset, DateTimeUnit.DAY)

        // The series is built first and then passed, with its record, through
        // CoDeviceFields.applied. Alerts and children are added to the object that this call
        // returns.
        val event = CoDeviceFields.applied(
            EventSeries(
                id = record.seriesId,
                title = title,
                slug = record.text(SharedField.SLUG).orEmpty(),
                eventColour = decodeColours(record),
                startAnchor = startAnchorOf(record, startDate, startTime),
                endAnchor = endAnchorOf(record, endDate, endAt.time),
                tags = tags,
                startDate = startDate,
                endDate = record.localDate(SharedField.END_DATE),
                spanEndDate = record.localDate(SharedField.SPAN_END_DATE),
                dslRule = incomingRule(record.text(SharedField.DSL_RULE).orEmpty()),
                qualifier = record.text(SharedField.QUALIFIER),
                duration = duration,
                location = record.place(SharedField.LOCATION)?.let { toLocation(it) },
                allDay = record.flag(SharedField.ALL_DAY),
                kind = record.text(SharedField.KIND).toEnum(CalendarItemKind.entries, CalendarItemKind.Event),
                relation = record.text(SharedField.EVENT_RELATION).toEnum(EventRelation.entries, EventRelation.Standalone),
                recurrenceAnchor = record.text(SharedField.RECURRENCE_ANCHOR).toEnum(RecurrenceAnchor.entries, RecurrenceAnchor.OnSchedule),
                doNotInterrupt = record.flag(SharedField.DO_NOT_INTERRUPT),
                visibility = decodeVisibility(record.views(SharedField.VISIBILITY)),
                occurrenceLimit = record.number(SharedField.OCCURRENCE_LIMIT),
                excludedVariantIds = record.ids(SharedField.EXCLUDED_VARIANT_IDS).toMutableSet(),
                onCalendarOf = record.ids(SharedField.ON_CALENDAR_OF).toSet(),
                editableBy = record.ids(SharedField.EDITABLE_BY).toSet(),
            ),
            record,
        )

        // A record without ALERTS gives no alerts. An entry whose toEventAlert returns null is
        // skipped on its own, and the remaining entries are still added.
        val eventAlerts = record.alerts(SharedField.ALERTS) ?: emptyList()
        for (shared in eventAlerts) {
            val alert = shared.toEventAlert() ?: continue
            event.alerts.add(alert)
        }

        // Children are rebuilt with no children of their own. A child that is hidden, or lacks a
        // usable title or start date, is dropped while the parent is kept.
        inner.forEach { record -> rebuildEventSeries(record)?.let(event::addInnerEvent) }
        // Variants are added after the inner events, in the order the state returned them.
        variants.forEach { record -> rebuildEventSeries(record)?.let(event::addVariantEvent) }
        return event
    }

    /**
     * Both anchors go through anchorWithOverride and differ only in the three input fields they
     * read. The end anchor is given the date and time derived from the duration, not END_DATE.
     */
    private fun startAnchorOf(record: SharedRecord, date: LocalDate, time: LocalTime): DateTimeAnchor =
        anchorWithOverride(
            record, date, time,
            SharedField.START_INPUT_TIME, SharedField.START_INPUT_TIME_ZONE,
            SharedField.START_INPUT_TIME_ZONE_SAID,
        )

    private fun endAnchorOf(record: SharedRecord, date: LocalDate, time: LocalTime): DateTimeAnchor =
        anchorWithOverride(
            record, date, time,
            SharedField.END_INPUT_TIME, SharedField.END_INPUT_TIME_ZONE,
            SharedField.END_INPUT_TIME_ZONE_SAID,
        )

    // A floating anchor; when the record names an input time zone, it also carries the
    // input wall-clock and that zone.
    private fun anchorWithOverride(
        record: SharedRecord,
        date: LocalDate,
        time: LocalTime,
        inputTimeField: SharedField,
        inputTimeZoneField: SharedField,
        inputTimeZoneSaidField: SharedField,
    ): DateTimeAnchor {
        // A missing or blank zone gives a plain floating anchor, and any input time or said token
        // on the record is then ignored.
        val inputTimeZone = record.text(inputTimeZoneField)?.takeIf { it.isNotBlank() }
            ?: return DateTimeAnchor.floating(date, time)
        // The input time can still be null here, when its field is absent or will not parse.
        return DateTimeAnchor.floating(date, time).copy(
            inputTime = record.localTime(inputTimeField),
            inputTimeZone = inputTimeZone,
            // A missing or blank said token defaults to the zone id.
            inputTimeZoneSaid = record.text(inputTimeZoneSaidField)?.takeIf { it.isNotBlank() } ?: inputTimeZone,
        )
    }

    /**
     * Colours travel as hex text; toEventTag below tolerates values that do not parse.
     */
    private fun toSharedTag(tag: EventTag) =
        SharedTag(tag.id, tag.name, tag.lightModeColour.hex, tag.darkModeColour.hex)

    /**
     * Each tag colour that will not parse as hex falls back to the matching colour of
     * EventTag.none, one side at a time.
     */
    private fun toEventTag(tag: SharedTag) = EventTag(
        id = tag.id,
        name = tag.name,
        lightModeColour = Colour.fromHex(tag.lightColourHex) ?: EventTag.none.lightModeColour,
        darkModeColour = Colour.fromHex(tag.darkColourHex) ?: EventTag.none.darkModeColour,
    )

    /**
     * Copies field for field; lat and lon become latitude and longitude, and toLocation maps them
     * back.
     */
    fun toSharedLocation(location: Location) =
        SharedLocation(location.displayText, location.lat, location.lon, room = location.room, floor = location.floor)

    fun toLocation(location: SharedLocation) = Location(
        displayText = location.displayText,
        lat = location.latitude,
        lon = location.longitude,
        room = location.room,
        floor = location.floor,
    )

    /** Used when a received record carries no parseable colour. */
    private val FALLBACK_COLOUR = ColourLightDark(Colour(0xB4, 0x53, 0x09), Colour(0x64, 0x2E, 0x05), )

    /**
     * The light and dark colours fall back to FALLBACK_COLOUR independently, so one bad hex value
     * leaves the other side as received.
     */
    private fun decodeColours(record: SharedRecord): ColourLightDark = ColourLightDark(
        lightColour = record.text(SharedField.COLOUR_LIGHT)?.let(Colour::fromHex) ?: FALLBACK_COLOUR.lightColour,
        darkColour = record.text(SharedField.COLOUR_DARK)?.let(Colour::fromHex) ?: FALLBACK_COLOUR.darkColour,
    )

    /** One entry per [CalendarView], in declaration order — the wire form. */
    fun encodeVisibility(visibility: ViewVisibility): List<String> =
        CalendarView.entries.map { view -> visibility[view].name }

    /**
     * The list is positional, with one name per CalendarView, so a list of any other length cannot
     * be matched to views and is replaced by all-visible.
     */
    fun decodeVisibility(views: List<String>): ViewVisibility {
        if (views.size != CalendarView.entries.size) return ViewVisibility.ALL_VISIBLE
        // Starts from all-visible and sets each view from the entry at its index; an unknown name
        // at a position becomes VISIBLE for that view.
        return CalendarView.entries.foldIndexed(ViewVisibility.ALL_VISIBLE) { index, visibility, view ->
            visibility.with(view, views[index].toEnum(Visibility.entries, Visibility.VISIBLE))
        }
    }

    /**
     * A value that will not parse counts as absent, and for the start date that drops the whole
     * record.
     */
    private fun SharedRecord.localDate(field: SharedField): LocalDate? =
        date(field)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * An unparseable TIME is treated like a missing one, which rebuildEventSeries reads as
     * midnight.
     */
    private fun SharedRecord.localTime(field: SharedField): LocalTime? =
        time(field)?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    /** A value the schema does not know falls back rather than failing the whole record. */
    private fun <T : Enum<T>> String?.toEnum(values: List<T>, fallback: T): T =
        values.firstOrNull { it.name == this } ?: fallback
}
