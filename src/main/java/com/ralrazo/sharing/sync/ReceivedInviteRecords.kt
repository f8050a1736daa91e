package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Writes and reads the shared mirror of received invites.
 *
 * Each invite is stored as one record keyed `received:<rid>`, with its link,
 * copy, answer, host, struck and (optionally) calendar parts as JSON text fields.
 */
object ReceivedInviteRecords {
    private const val PREFIX = "received:"

    /**
     * readAll strips this same prefix to recover the rid.
     */
    fun recordId(rid: String): String = PREFIX + rid

    /**
     * The record's target fields.
     *
     * [calendar] is supplied by the caller; when it is omitted the field is
     * left out, so a previously mirrored one stays as it was.
     */
    fun fields(
        received: ReceivedEvent,
        calendar: ReceivedCalendarPart? = null,
    ): Map<SharedField, SharedValue> = buildMap {
        put(SharedField.RELATION, SharedValue.Text("RECEIVED"))
        put(SharedField.RECEIVED_LINK, text(ReceivedLinkPart.serializer(), ReceivedLinkPart(received.fragment, received.replier)))
        put(SharedField.RECEIVED_COPY, text(ReceivedCopyPart.serializer(), ReceivedCopyPart(received.version, received.blob, received.takenDown, received.movedOn)))
        put(SharedField.RECEIVED_ANSWER, text(ReceivedAnswerPart.serializer(), ReceivedAnswerPart(received.answer, received.answeredAt, received.answerDates, received.answerClearedAt, received.plusOneName)))
        put(SharedField.RECEIVED_HOST, text(ReceivedHostPart.serializer(), ReceivedHostPart(received.places, received.tellOrganiser)))
        put(SharedField.RECEIVED_STRUCK, text(ReceivedStruckPart.serializer(), ReceivedStruckPart(received.struckDates)))
        if (calendar != null) put(SharedField.RECEIVED_CALENDAR, text(ReceivedCalendarPart.serializer(), calendar))
    }

    /**
     * Unknown keys are skipped, so a part written with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** Prefix of the `calendarSource` anchor set when a mirrored calendar part is taken. */
    const val CALENDAR_SOURCE_PREFIX = "eventlink:"

    /**
     * What the local ledger must change to become [received]'s mirror, or an
     * empty map if it already is. A non-empty result always carries the relation.
     */
    fun changes(
        state: SyncState,
        received: ReceivedEvent,
        calendar: ReceivedCalendarPart? = null,
    ): Map<SharedField, SharedValue> {
        val desired = fields(received, calendar)
        // With no record yet, every desired field is a change.
        val record = state.record(recordId(received.rid)) ?: return desired
        // The relation is left out of the comparison, and fields missing from desired (such as an
        // omitted calendar) are never compared, so only real part changes count.
        val moved = desired.filter { (field, value) -> field != SharedField.RELATION && record.get(field) != value }
        if (moved.isEmpty()) return emptyMap()
        // The relation is added back so every non-empty change set names the record's relation,
        // even when only one part moved.
        return moved + (SharedField.RELATION to desired.getValue(SharedField.RELATION))
    }

    /**
     * Every mirrored received invite, with its parts read back. An absent or
     * unreadable part reads as `null` and means unchanged to [merged].
     */
    fun readAll(state: SyncState): List<MirroredReceived> =
        state.records().filter { it.relation == SharedRelation.RECEIVED && it.seriesId.startsWith(PREFIX) }.map { record ->
            MirroredReceived(
                rid = record.seriesId.removePrefix(PREFIX),
                link = record.text(SharedField.RECEIVED_LINK)?.let { read(ReceivedLinkPart.serializer(), it) },
                copy = record.text(SharedField.RECEIVED_COPY)?.let { read(ReceivedCopyPart.serializer(), it) },
                answer = record.text(SharedField.RECEIVED_ANSWER)?.let { read(ReceivedAnswerPart.serializer(), it) },
                host = record.text(SharedField.RECEIVED_HOST)?.let { read(ReceivedHostPart.serializer(), it) },
                calendar = record.text(SharedField.RECEIVED_CALENDAR)?.let { read(ReceivedCalendarPart.serializer(), it) },
                struck = record.text(SharedField.RECEIVED_STRUCK)?.let { read(ReceivedStruckPart.serializer(), it) },
            )
        }

    /**
     * [local] with the parts [mirrored] carries laid over it.
     *
     * When [local] is null the record is built from the mirrored link and copy
     * parts; without both of them there is nothing to build and null is returned.
     * The calendar part is only applied when [takeCalendar] is set.
     */
    fun merged(local: ReceivedEvent?, mirrored: MirroredReceived, takeCalendar: Boolean): ReceivedEvent? {
        // With no local invite, both link and copy parts are needed to build one. The remaining
        // parts are then laid over it below.
        val base = local ?: run {
            val link = mirrored.link ?: return null
            val copy = mirrored.copy ?: return null
            ReceivedEvent(
                rid = mirrored.rid,
                fragment = link.fragment,
                version = copy.version,
                blob = copy.blob,
                replier = link.replier,
            )
        }
        // Each present part overrides its fields in turn. A copy can only set takenDown and
        // movedOn, never clear them, because the mirrored flags are ORed with the local ones.
        var out = base
        // A copy is taken when it is newer, or the same version with a different cut.
        mirrored.copy
            ?.takeIf { it.version > out.version || (it.version == out.version && (it.takenDown != out.takenDown || it.movedOn != out.movedOn)) }
            ?.let { copy ->
                out = out.copy(
                    version = copy.version,
                    blob = copy.blob,
                    takenDown = copy.takenDown || out.takenDown,
                    movedOn = copy.movedOn || out.movedOn,
                )
            }
        // The answer part replaces all five answer fields together, so a mirrored null clears the
        // local value.
        mirrored.answer?.let { part ->
            out = out.copy(
                answer = part.answer,
                answeredAt = part.answeredAt,
                answerDates = part.answerDates,
                answerClearedAt = part.answerClearedAt,
                plusOneName = part.plusOneName,
            )
        }
        mirrored.host?.let { part ->
            out = out.copy(
                places = part.places,
                tellOrganiser = part.tellOrganiser,
            )
        }
        mirrored.struck?.let { part ->
            out = out.copy(struckDates = part.dates)
        }
        // Without takeCalendar, the local calendar fields stay untouched even when a calendar part
        // was mirrored.
        if (takeCalendar) {
            mirrored.calendar?.let { part ->
                out = when {
                    // An on-calendar part that has event ids anchors the invite to this rid and
                    // resets onCalendar to null, keeping the mirrored ids and struck ids.
                    part.onCalendar && part.eventIds.isNotEmpty() -> out.copy(
                        calendarSource = CALENDAR_SOURCE_PREFIX + out.rid,
                        copyEventIds = part.eventIds,
                        calendarAsked = null,
                        struckEventIds = part.struckEventIds,
                    )
                    // On the calendar but with no ids: the flag is kept true and any local ids are
                    // dropped.
                    part.onCalendar -> out.copy(copyEventIds = emptyList(), calendarAsked = true)
                    part.eventIds.isNotEmpty() -> out.copy(copyEventIds = part.eventIds, calendarAsked = false)
                    else -> out.copy(copyEventIds = emptyList(), calendarAsked = null)
                }
            }
        }
        return out
    }

    private fun <T> text(serializer: KSerializer<T>, value: T): SharedValue.Text =
        SharedValue.Text(json.encodeToString(serializer, value))

    /**
     * Any decode failure, whether malformed JSON or a missing required key, reads as null, which
     * merged treats as an unchanged part.
     */
    private fun <T> read(serializer: KSerializer<T>, text: String): T? =
        runCatching { json.decodeFromString(serializer, text) }.getOrNull()
}
