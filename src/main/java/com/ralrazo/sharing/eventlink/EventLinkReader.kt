package com.ralrazo.sharing.eventlink

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.layeredencryption.CryptoProvider
import kotlin.time.Instant

/**
 * The receiving side: opens shared event links, keeps what came back, and
 * answers the invite.
 *
 * A newer version replaces what we hold. A version that is the same or older
 * leaves our copy as it is, unless we had it marked as taken down.
 */
class EventLinkReader(
    private val provider: CryptoProvider,
    private val client: EventLinkClient,
    private val store: ReceivedEventStore,
    private val now: () -> Long,
    /** Makes the replier id for an invitation we have not held before. */
    private val newReplier: () -> String,
) {
    /**
     * Fetches and opens the link, and stores what came back. Failures come
     * back as a [ReadOutcome] rather than as exceptions.
     */
    suspend fun open(link: EventShareLink): ReadOutcome {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid)

        val envelope = try {
            client.fetch(rid)
        } catch (e: Exception) {
            // Whatever we already hold is returned as it is.
            return ReadOutcome.Offline(held)
        }

        // Nothing to fetch any more: the host took it down. We keep ours, marked.
        if (envelope == null) {
            // With nothing held this is TakenDown(null) and nothing is stored.
            val taken = held?.copy(takenDown = true)?.also { store.put(it) }
            return ReadOutcome.TakenDown(taken)
        }

        val opened = try {
            EventLinkSeal.open(provider, link, envelope)
        } catch (e: EventLinkSealException) {
            // held is returned unchanged and nothing is stored.
            return ReadOutcome.CannotOpen(e.failure, held)
        }

        // Replace our copy when nothing is held, the version is newer, or ours was taken down. An
        // equal or older version keeps ours, so re-fetching the same version never rewrites it.
        val takeIncoming = held == null || opened.version > held.version || held.takenDown
        var changed: ReceivedChange? = null
        var record: ReceivedEvent

        if (takeIncoming) {
            var blob = opened.plaintext.decodeToString()
            var incoming = try {
                PublishedEvent.decode(opened.plaintext)
            } catch (e: Throwable) {
                // Fetched intact and opened, but not an event we understand.
                return ReadOutcome.CannotOpen(SealFailure.WRONG_SHAPE, held)
            }
            // Compared against the fetched event before the uninvited merge below rewrites
            // incoming.
            changed = held?.let { ReceivedChange.between(it.event, incoming) }
            // Uninvited: keep the event we had, taking only the new content
            // version, change and publication times, and dropping the invite details.
            if (held != null && incoming.change?.field == "uninvited") {
                incoming = held.event.copy(
                    contentVersion = incoming.contentVersion,
                    invite = null,
                    attendees = null,
                    conference = null,
                    change = incoming.change,
                    publishedAt = incoming.publishedAt,
                    expiresAt = incoming.expiresAt,
                )
                // Re-encoded so the stored blob matches the merged event, not the fetched
                // plaintext.
                blob = incoming.encode().decodeToString()
            }
            // A change that clears our answer also clears its dates, and we
            // note when that happened.
            val clearAnswer = changed?.clearsAnswer == true
            // A single cancelled date that we had been offered is kept as struck.
            val struck = incoming.change?.takeIf {
                changed == ReceivedChange.DATE_CANCELLED && it.field == "date-cancelled"
            }?.previous?.takeIf { held != null && it in held.event.timing.dates }
            // Dates dropped since we last looked count as struck too.
            val lapsed = held?.let { prev -> cancelledSince(prev.event, incoming) } ?: emptyList()
            // Union of earlier, newly cancelled and lapsed dates, minus any date offered again.
            // For example, held struck [A], lapsed [B], incoming offering A gives [B].
            val struckDates = ((held?.struckDates ?: emptyList()) + listOfNotNull(struck) + lapsed)
                .distinct()
                .filterNot { it in incoming.timing.dates }
            // A first sighting starts at version 0 and gets a replier id once. Later opens reuse
            // held.replier.
            val base = held ?: ReceivedEvent(rid, link.fragment(), 0, blob, newReplier())
            record = base.copy(
                version = opened.version, blob = blob, takenDown = false,
                // Otherwise our answer stands.
                answer = if (clearAnswer) null else held?.answer,
                answeredAt = if (clearAnswer) null else held?.answeredAt,
                answerDates = if (clearAnswer) emptyList() else held?.answerDates ?: emptyList(),
                answerClearedAt = if (clearAnswer) now() else held?.answerClearedAt,
                struckDates = struckDates,
            )
        } else {
            // Safe because takeIncoming is false only when held is non-null.
            record = held
        }

        // A plus one's invite: answers go through the host's inbox.
        val replyTo = record.event.invite?.replyTo
        if (replyTo == "host") {
            // Returns before store.put, so nothing from this fetch is kept.
            val hostKey = link.hostKey ?: return ReadOutcome.MissingKey
            val box = readHostInbox(hostKey, rid)
            // The host has given this place to someone else.
            if (box.movedOn) {
                // Once moved on, any answer in the box is not applied.
                record = record.copy(movedOn = true)
                store.put(record)
                return ReadOutcome.MovedOn(record)
            }
            val latest = box.answer
            if (latest != null) {
                // Skip an answer from before ours was cleared, and one that is
                // our own answer coming back.
                val clearedAt = record.answerClearedAt ?: 0L
                // Example: cleared at 1000, a box answer at 900 is skipped. One whose time equals
                // our answeredAt is taken as our own answer echoed back.
                if (latest.at > clearedAt &&
                    (record.answeredAt == null || latest.at != record.answeredAt)
                ) {
                    record = record.copy(answer = latest.answer, answeredAt = latest.at,
                        plusOneName = latest.name)
                }
            }
        }

        store.put(record)
        return ReadOutcome.Opened(record, changed)
    }

    /**
     * Answer the invite with GOING or CANT_MAKE_IT. The latest answer replaces
     * the one before.
     *
     * A plus one must give a [name]. Otherwise [dates] are sent with the
     * answer, without repeats and sorted.
     */
    suspend fun answer(
        link: EventShareLink,
        answer: String,
        name: String? = null,
        dates: List<String> = emptyList(),
    ): ReceivedEvent {
        require(answer == "GOING" || answer == "CANT_MAKE_IT") { "Not an answer: $answer" }
        val rid = EventLinkSeal.rid(provider, link)
        val existing = store.byRid(rid)
            ?: throw IllegalStateException("Open the link before answering it")
        val at = now()

        // A plus one answers through the host's inbox, under the name they give.
        if (existing.event.invite?.replyTo == "host") {
            val host = link.hostKey ?: throw IllegalStateException(
                "A plus one's link without its host key",
            )
            val typed = name?.trim() ?: ""
            // A null name trims to "" and fails. At least two characters are needed after
            // trimming.
            require(typed.length >= 2) { "A plus one gives their name" }
            val message = HostMessage(
                kind = "answer", name = typed, answer = answer, at = at,
            )
            // Sealed with the host key for this rid, not with the event link.
            val envelope = EventLinkSeal.sealHost(provider, host, rid, message.encode())
            client.postReply(rid, envelope)
            // On this path the dates argument is ignored and answerDates keep their old value.
            val updated = existing.copy(answer = answer, answeredAt = at, plusOneName = typed)
            store.put(updated)
            return updated
        }

        // Example: ["b","a","b"] is sent as ["a","b"].
        val offered = dates.distinct().sorted()
        val reply = EventReply(
            replier = existing.replier, answer = answer, name = name,
            forVersion = existing.version, at = at, dates = offered,
        )
        val envelope = EventLinkSeal.sealReply(provider, link, reply.encode())
        client.postReply(rid, envelope)

        // Only a prefix of the rid is logged.
        Logger.debug(
            LogTags.EVENT_LINK,
            "Invite answer $answer sent for ${rid.take(8)} " +
                "(version ${existing.version}, ${offered.size} date(s) the other way)",
        )

        val updated = existing.copy(answer = answer, answeredAt = at, answerDates = offered)
        store.put(updated)
        return updated
    }

    /**
     * Refresh everything we have received that is not taken down or moved on.
     * Links that cannot be parsed are skipped.
     */
    suspend fun refreshAll(): List<Pair<ReceivedEvent, ReadOutcome>> =
        store.all()
            .filterNot { it.takenDown || it.movedOn }
            .mapNotNull { held ->
                val link = EventShareLink.parse(held.fragment) ?: return@mapNotNull null
                // Places are checked on the snapshot taken before open, not on the stored result.
                val outcome = open(link)
                // Where we host plus-one places, read their inboxes too;
                // failures there are ignored.
                if (outcome is ReadOutcome.Opened
                    && held.places.values.any { it.hostKey != null }
                ) {
                    // A failed poll does not change this link's outcome.
                    runCatching { pollPlaces(link) }
                }
                held to outcome
            }

    /**
     * Dates we had been offered that are no longer offered and have not yet
     * passed. Only counted when nothing else moved: not cancelled or uninvited,
     * the same times and place, and no new date added up to our latest one.
     */
    private fun cancelledSince(before: PublishedEvent, after: PublishedEvent): List<String> {
        if (after.change?.field == "cancelled" || after.change?.field == "uninvited") {
            return emptyList()
        }
        if (before.timing.startTime != after.timing.startTime
            || before.timing.endTime != after.timing.endTime
            || before.timing.allDay != after.timing.allDay) return emptyList()
        if (before.location?.displayText != after.location?.displayText) return emptyList()
        // With no earlier dates there is nothing to lapse.
        val horizon = before.timing.dates.maxOrNull() ?: return emptyList()
        // A new date at or before our latest old date means the dates were reshuffled, so nothing
        // counts as lapsed. For example, before [03,05] and after [03,04] gives empty.
        if (after.timing.dates.any { it !in before.timing.dates && it <= horizon }) return emptyList()
        // "Today" is taken in the event's time zone, or UTC if it cannot be read.
        val tz = runCatching { TimeZone.of(after.timing.timeZone) }
            .getOrDefault(TimeZone.UTC)
        // An ISO yyyy-mm-dd string, so the string comparison below orders like dates.
        val today = Instant.fromEpochMilliseconds(now()).toLocalDateTime(tz).date.toString()
        // Only dates today or later. Past dates are not struck.
        return before.timing.dates.filter { it !in after.timing.dates && it >= today }
    }

    /** Takes [date] off the struck dates. */
    fun removeStruckDate(rid: String, date: String): ReceivedEvent? =
        store.byRid(rid)?.let { it.copy(struckDates = it.struckDates - date).also(store::put) }

    /** Records the calendar event this invite was put on, or clears it. */
    fun putOnCalendar(rid: String, eventId: String?) {
        store.byRid(rid)?.let { store.put(it.copy(calendarEventId = eventId)) }
    }

    /**
     * The link for plus-one place [slot], carrying a host key that is made
     * once and then kept with the place.
     */
    fun placeLink(link: EventShareLink, slot: Int): EventShareLink? {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid) ?: return null
        val publishedPlaces = held.event.invite?.plusOnes ?: return null
        val publishedPlace = publishedPlaces.firstOrNull { it.slot == slot } ?: return null
        val current = held.places[slot] ?: HostedPlace()
        // linkIndex picks the current link. sendToSomeoneElse advances it, and an index past the
        // end gives null.
        val childLink = publishedPlace.links.getOrNull(current.linkIndex) ?: return null
        // 32 random bytes, made and stored only when the place has none. A place with no entry is
        // stored with default settings.
        val hkey = current.hostKey
            ?: EventShareLink.encodeField(provider.randomBytes(EventShareLink.HOST_KEY_SIZE)).also {
                store.put(held.copy(places = held.places + (slot to current.copy(hostKey = it))))
            }
        return EventShareLink(
            secret = EventShareLink.decodeField(childLink.secret),
            fingerprint = EventShareLink.decodeField(childLink.fingerprint),
            hostKey = EventShareLink.decodeField(hkey),
        )
    }

    /**
     * Reads the inbox of every place we have a host key for and keeps the
     * latest answer from each. Then, if asked to, tells the organiser about
     * guests who are going and have not been reported yet.
     */
    suspend fun pollPlaces(link: EventShareLink): ReceivedEvent? {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid) ?: return null
        val publishedPlaces = held.event.invite?.plusOnes?.associateBy { it.slot } ?: emptyMap()

        val places = held.places.toMutableMap()
        var after: ReceivedEvent = held.copy(places = places)
        for ((slot, place) in held.places) {
            val host = place.hostKey ?: continue
            val publishedPlace = publishedPlaces[slot] ?: continue
            val childLink = publishedPlace.links.getOrNull(place.linkIndex) ?: continue
            // Each place's inbox lives at the rid of its own link secret, not the event's rid.
            val poolRid = EventLinkSeal.rid(provider, EventShareLink.decodeField(childLink.secret))
            val box = readHostInbox(EventShareLink.decodeField(host), poolRid)
            val latest = box.answer ?: continue
            if (place.guest != latest) {
                places[slot] = place.copy(guest = latest)
                after = after.copy(places = places)
            }
        }
        // Stored even when no guest changed.
        store.put(after)
        // Re-read so the returned record includes what tellOrganiser stored.
        if (!after.tellOrganiser) return store.byRid(rid)
        for ((slot, place) in after.places) {
            if (place.guest?.answer != "GOING" || place.toldOrganiser) continue
            // A failure leaves toldOrganiser false, so the next poll tries again.
            runCatching { tellOrganiser(link, slot) }
        }
        return store.byRid(rid)
    }

    /**
     * Reports a going guest of [slot] to the organiser, and remembers that
     * it was reported.
     */
    suspend fun tellOrganiser(link: EventShareLink, slot: Int): ReceivedEvent? {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid) ?: return null
        val place = held.places[slot] ?: return held
        val guest = place.guest ?: return held
        if (guest.answer != "GOING") return held

        // Sent before marking. If it throws, the place is not marked as told.
        postReport(link, held, slot, place.linkIndex, guest.name, "GOING")
        val after = held.copy(places = held.places + (slot to place.copy(toldOrganiser = true)))
        store.put(after)
        return after
    }

    /**
     * Gives place [slot] to someone else: tells whoever holds its current
     * link that it moved on, withdraws the report to the organiser if one was
     * sent, and moves the place on to its next link.
     */
    suspend fun sendToSomeoneElse(link: EventShareLink, slot: Int): ReceivedEvent? {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid) ?: return null
        val place = held.places[slot] ?: return held
        val host = place.hostKey ?: return held
        val childLink = held.event.invite?.plusOnes?.firstOrNull { it.slot == slot }
            ?.links?.getOrNull(place.linkIndex) ?: return held
        val poolRid = EventLinkSeal.rid(provider, EventShareLink.decodeField(childLink.secret))

        val notice = HostMessage(kind = "movedOn", at = now())
        val envelope = EventLinkSeal.sealHost(
            provider, EventShareLink.decodeField(host), poolRid, notice.encode(),
        )
        // The holder of the current link sees this as movedOn the next time it opens.
        client.postReply(poolRid, envelope)

        if (place.toldOrganiser) {
            // Withdraws the earlier GOING report. With no guest the name is sent as "".
            postReport(link, held, slot, place.linkIndex,
                place.guest?.name ?: "", "CANT_MAKE_IT")
        }

        // A fresh place drops the host key, guest and told flag. The next placeLink makes a new
        // key for the next link.
        val after = held.copy(places = held.places + (slot to HostedPlace(linkIndex = place.linkIndex + 1)))
        store.put(after)
        return after
    }

    fun setTellOrganiser(link: EventShareLink, on: Boolean): ReceivedEvent? {
        val rid = EventLinkSeal.rid(provider, link)
        val held = store.byRid(rid) ?: return null
        val after = held.copy(tellOrganiser = on)
        store.put(after)
        return after
    }

    private suspend fun postReport(
        link: EventShareLink,
        held: ReceivedEvent,
        slot: Int,
        linkIndex: Int,
        name: String,
        answer: String,
    ) {
        // The slot suffix gives each place its own replier id under ours.
        val report = EventReply(
            replier = held.replier + "-p$slot",
            answer = answer,
            name = name,
            forVersion = held.version,
            at = now(),
            kind = "plusOne",
            plusOne = PlusOneReport(slot, linkIndex, name, answer),
        )
        client.postReply(
            EventLinkSeal.rid(provider, link),
            EventLinkSeal.sealReply(provider, link, report.encode()),
        )
    }

    /**
     * Drains the inbox at [rid]: whether the place moved on, and the newest
     * answer in it. A failed drain reads as empty, and messages that will not
     * open or decode are skipped.
     */
    private suspend fun readHostInbox(hostKey: ByteArray, rid: String): HostInbox {
        // A failed drain reads as no messages. Items that fail to open or decode are dropped one
        // by one.
        val messages = runCatching { client.drainReplies(rid) }.getOrDefault(emptyList()).mapNotNull { item ->
            runCatching {
                HostMessage.decode(EventLinkSeal.openHost(provider, hostKey, rid, item.sealed))
            }.getOrNull()
        }
        val latest = messages
            .filter { it.kind == "answer" && it.name != null && it.answer != null }
            .maxByOrNull { it.at ?: 0L }
        // Any moved-on notice counts, whatever answers came after it.
        val notice = messages.any { it.kind == "movedOn" }
        return HostInbox(
            movedOn = notice,
            answer = latest?.let { PlaceGuest(it.name!!, it.answer!!, it.at ?: 0L) },
        )
    }

    private class HostInbox(val movedOn: Boolean, val answer: PlaceGuest?)
}
