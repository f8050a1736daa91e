package com.ralrazo.sharing.eventlink

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPair

/**
 * The sending half of the event link: prepares the links behind an event's
 * invites, publishes them to the relay, collects the replies and takes the
 * links down again.
 */
class EventLinkPublisher(
    private val provider: CryptoProvider,
    private val organiser: KeyPair,
    private val client: EventLinkClient,
    private val store: SharedEventStore,
    private val now: () -> Long,
) {
    /**
     * Bring the stored links in line with what was just chosen, mint the
     * missing secrets and store the result, without publishing anything.
     * Published links that are no longer reachable are queued for [publish]:
     * those of removed guests in [SharedEvent.uninvited], the rest in
     * [SharedEvent.retired].
     */
    fun prepare(eventId: String, choices: InviteChoices): SharedEvent {
        // A stored event that is not live counts as absent, so every invite gets freshly minted
        // links.
        val existing = store.byEvent(eventId)?.takeIf { it.isLive }
        val before = existing?.invites?.associateBy { it.id }.orEmpty()

        val invites = choices.invites.map { draft -> reconcile(draft, before[draft.id]) }

        val capacity = choices.anyoneCapacity
        val anyone = when {
            capacity == null -> null
            // An existing anyone link keeps its secret and only takes the new capacity.
            existing?.anyone != null ->
                existing.anyone.copy(capacity = capacity)
            else -> AnyoneLink(mint(), capacity)
        }

        // Links that were reachable before but are not reachable any more.
        val kept = buildList {
            for (invite in invites) {
                add(invite.link)
                addAll(invite.places.flatMap { it.links })
            }
            anyone?.let { add(it.link) }
        }
        // Links are matched by rid, so a kept link carried over from before is never treated as
        // dropped.
        val dropped = existing?.allLinks().orEmpty().filter { old -> kept.none { it.rid == old.rid } }

        // Of the dropped links only the published ones need anything said:
        // those that belonged to a removed guest are told so, the rest are
        // simply taken down.
        val stillInvited = invites.map { it.id }.toHashSet()
        val removed = existing?.invites.orEmpty().filter { it.id !in stillInvited }
        val removedLinks = removed.flatMap { invite ->
            buildList { add(invite.link); addAll(invite.places.flatMap { it.links }) }
        }
        val removedRids = removedLinks.map { it.rid }.toHashSet()
        // Dropped links that were never published are discarded without any relay call. Only
        // published ones are queued.
        val (uninvite, takeAway) = dropped.filter { it.isPublished }.partition { it.rid in removedRids }

        return SharedEvent(
            eventId = eventId,
            options = choices.options,
            invites = invites,
            anyone = anyone,
            retired = existing?.retired.orEmpty() + takeAway,
            uninvited = existing?.uninvited.orEmpty() + uninvite,
            guestList = existing?.guestList ?: GuestListChoices(),
        ).also(store::put)
    }

    private fun reconcile(draft: InviteDraft, held: Invite?): Invite {
        val link =
            if (held?.link != null) {
                held.link
            } else {
                mint()
            }
        // Places are identified by their slot, not their index, so an existing
        // place keeps its links.
        val places =
            (1..draft.plusOnes).map { slot ->
                held?.places?.firstOrNull { it.slot == slot } ?: PlusOnePlace(slot, List(POOL_SIZE) { mint() })
            }
        // Field values are trimmed, a blank one is dropped, and a blank note is
        // no note.
        val values = draft.values.mapValues { it.value.trim() }
            .filterValues { value -> value.isNotEmpty() }
        val personalNote = draft.personalNote?.trim()?.takeIf { it.isNotEmpty() }

        // A ticket keeps the reference it already has and gets a new one
        // otherwise; an invite that is not a ticket keeps whatever it had.
        val reference =
            when {
                // A ticket that has a reference keeps it. A non-ticket keeps any reference it had,
                // so turning the ticket back on later reuses that reference.
                !draft.ticket -> held?.reference
                held?.reference != null -> held.reference
                else -> mintReference()
            }
        return Invite(
            draft.id,
            draft.name.trim(),
            values,
            personalNote,
            draft.ticket,
            reference,
            draft.plusOnes,
            link,
            places,
        )
    }

    // -- publishing ------------------------------------------------------

    /**
     * Publish every link that has an event to show, advancing the content
     * version on any link whose content changed.  [blobs] maps each rid to
     * its event; a link without one is left alone.  Retired links are then
     * withdrawn and removed guests told, and both queues are cleared.
     */
    suspend fun publish(
        eventId: String,
        blobs: (SharedEvent) -> Map<String, PublishedEvent>,
        leaseUntil: Long?,
    ): SharedEvent {
        val shared = store.byEvent(eventId)?.takeIf { it.isLive }
            ?: throw EventLinkException("Nothing prepared for $eventId")
        val byRid = blobs(shared)

        val expiresAt = leaseFor(leaseUntil)

        suspend fun refresh(link: LinkRecord): LinkRecord =
            byRid[link.rid]?.let { publishOne(link, it, expiresAt) } ?: link

        // If any publishOne throws, the whole call throws. The queues are then left untouched and
        // nothing is stored.
        val invites =
            shared.invites.map { invite ->
                val fresh = refresh(invite.link)
                val places =
                    invite.places.map { place ->
                        val links = place.links.map { refresh(it) }
                        place.copy(links = links)
                    }
                invite.copy(link = fresh, places = places)
            }
        val anyone = shared.anyone?.let { it.copy(link = refresh(it.link)) }

        // A failed withdrawal is logged and not retried. The queue is still cleared below.
        for (old in shared.retired) {
            runCatching { client.withdraw(old.rid) }
                .onFailure {
                    Logger.warning(LogTags.EVENT_LINK,
                        "Could not take down a retired link: ${it.message}",
                        eventId = shared.eventId,
                    )
                }
        }
        for (old in shared.uninvited) {
            runCatching { sayUninvited(old) }
                .onFailure {
                    Logger.warning(LogTags.EVENT_LINK,
                        "Could not tell a removed guest: ${it.message}",
                        eventId = shared.eventId,
                    )
                }
        }

        val published =
            shared.copy(
                invites = invites,
                anyone = anyone,
                retired = emptyList(),
                uninvited = emptyList(),
            )
        store.put(published)
        return published
    }

    private suspend fun publishOne(link: LinkRecord, event: PublishedEvent, expiresAt: Long): LinkRecord {
        val contentVersion = nextContentVersion(link, event)
        val toPublish =
            event.copy(
                contentVersion = contentVersion,
                change = changeNote(link, event, contentVersion),
                publishedAt = now(),
                expiresAt = expiresAt,
            )

        val share = link.link()
        var version = link.version + 1
        var outcome: PublishOutcome
        var attempts = 0

        // A stale answer is a race the relay settled against us: publish again
        // above the version it holds, at most MAX_STALE_RETRIES times.
        do {
            // The envelope is sealed inside the loop because the version goes into the seal. After
            // a stale answer it has to be sealed again at the new version.
            val envelope = EventLinkSeal.seal(provider, share, organiser, version, toPublish.encode())
            outcome = client.publish(link.rid, envelope, version, expiresAt)
            if (outcome is PublishOutcome.Stale) {
                Logger.debug(LogTags.EVENT_LINK,
                    "Publish $version was stale, relay holds ${outcome.currentVersion}; retrying above it")
                version = outcome.currentVersion + 1
            }
        } while (outcome is PublishOutcome.Stale && ++attempts < MAX_STALE_RETRIES)

        // Anything but Published throws here, including the last stale answer. The caller then
        // stores nothing, because publish never reaches store.put.
        val accepted = outcome as? PublishOutcome.Published
            ?: throw EventLinkException(
                "Publish gave up after $attempts stale answers",
            )

        return link.copy(
            version = accepted.version,
            contentVersion = contentVersion,
            expiresAt = accepted.expiresAt,
            publishedAt = toPublish.publishedAt,
            lastPublished = toPublish,
        )
    }

    /**
     * Tell a removed guest that the invite no longer stands: the event as last
     * published, stripped of what was only for them, said once more on their
     * link.
     */
    private suspend fun sayUninvited(link: LinkRecord) {
        lastCopy(link, "uninvited") { last ->
            last.copy(
                invite = null,
                repeat = null,
                location = null,
                info = null,
                contributions = emptyList(),
                options = emptyList(),
            )
        }
    }

    /**
     * Publish the event as we last published it once more on [link], marked
     * with [field] as the change, on a short lease.  A link that was never
     * published, or whose farewell the relay does not accept, is withdrawn.
     */
    private suspend fun lastCopy(
        link: LinkRecord,
        field: String,
        trim: (PublishedEvent) -> PublishedEvent = { it },
    ) {
        val kept = link.lastPublished
        if (kept == null) {
            client.withdraw(link.rid)
            return
        }
        val farewell = trim(kept).copy(
            contentVersion = link.contentVersion + 1,
            pass = null,
            answers = null,
            change = PublishedChange(field, at = now()),
            publishedAt = now(),
            // At most FAREWELL_LEASE_MS, and never beyond a lease still running.
            expiresAt = minOf(link.expiresAt.takeIf { it > now() } ?: Long.MAX_VALUE, now() + FAREWELL_LEASE_MS),
        )
        val version = link.version + 1
        val envelope = EventLinkSeal.seal(provider, link.link(), organiser, version, farewell.encode())

        val sent = client.publish(link.rid, envelope, version, farewell.expiresAt)
        // A farewell the relay turns down, stale or otherwise, is withdrawn instead. The farewell
        // is published once at link.version + 1 and is not retried.
        if (sent !is PublishOutcome.Published) client.withdraw(link.rid)
    }

    /** Tell every guest the event is no longer on, and switch it off. */
    suspend fun cancel(eventId: String) {
        // Each failure is logged and the loop goes on, so one unreachable link does not stop the
        // others from being told.
        val shared = store.byEvent(eventId)?.takeIf { it.isLive } ?: return
        for (link in shared.allLinks()) {
            if (!link.isPublished) continue
            try {
                lastCopy(link, "cancelled")
            } catch (error: Throwable) {
                Logger.warning(LogTags.EVENT_LINK,
                    "Could not tell a guest it is cancelled: ${error.message}",
                    eventId = eventId,
                )
            }
        }
        for (link in shared.retired) {
            runCatching { client.withdraw(link.rid) }
        }
        // Removed guests still waiting to be told are told now.
        for (old in shared.uninvited) {
            runCatching { sayUninvited(old) }
        }
        // Cancel sets cancelledAt and closedAt; the event stays live, unlike after withdraw.
        store.put(shared.copy(retired = emptyList(), uninvited = emptyList(), cancelledAt = now(), closedAt = now()))
    }

    /** Renew before the publications lapse. */
    suspend fun renewIfDue(eventId: String, leaseUntil: Long?): SharedEvent? {
        val shared = store.byEvent(eventId)?.takeIf { it.isLive } ?: return null
        val published = shared.allLinks().filter { it.isPublished && it.lastPublished != null }
        if (published.isEmpty()) return null

        val soonest = published.minOf { it.expiresAt }
        // A lease of 402 days becomes due for renewal after 312 days, that is, 90 days before it
        // lapses.
        if (soonest - now() > RENEW_WITHIN_MS) return null

        return publish(
            eventId = eventId,
            blobs = { s -> s.allLinks().mapNotNull { link -> link.lastPublished?.let { link.rid to it.copy(change = null) } }.toMap() },
            leaseUntil = leaseUntil,
        )
    }

    /** Withdraw every published link of the event, retired and removed ones included. */
    suspend fun withdraw(eventId: String) {
        // Unlike the others, this also works on an event that is not live. A failed withdrawal
        // throws out of the loop before the queues are cleared.
        val shared = store.byEvent(eventId) ?: return
        for (link in shared.allLinks() + shared.retired + shared.uninvited) {
            if (link.isPublished) client.withdraw(link.rid)
        }
        store.put(shared.copy(retired = emptyList(), uninvited = emptyList(), withdrawnAt = now()))
    }

    /** Drop the bookkeeping for an event without reaching the relay. */
    fun forget(eventId: String) {
        // Nothing is withdrawn from the relay here.
        store.remove(eventId)
    }

    // -- replies ---------------------------------------------------------

    /**
     * Drain every invite link, fold the replies into what is held and store
     * the result.
     */
    suspend fun collectReplies(eventId: String): SharedEvent? {
        val shared = store.byEvent(eventId)?.takeIf { it.isLive } ?: return null
        // A link whose drain fails keeps what it held. The replies the others drained, and so
        // acknowledged, are stored before the first failure is thrown.
        var failure: Throwable? = null
        suspend fun drainOrKeep(link: LinkRecord) = runCatching { drain(link) }.getOrElse { failure = failure ?: it; link }
        val invites = shared.invites.map { invite ->
            val link = drainOrKeep(invite.link)
            // Places are rebuilt from every held reply, not just the new ones.
            invite.copy(link = link, places = applyReports(invite.places, link.replies))
        }
        val anyone = shared.anyone?.let { it.copy(link = drainOrKeep(it.link)) }
        val updated = shared.copy(invites = invites, anyone = anyone)
        store.put(updated)
        failure?.let { throw it }

        val answered = updated.invites.count { it.getAnswer() != null }
        val before = shared.invites.count { it.getAnswer() != null }
        val pending = updated.invites.count { it.getAnswer() == null && it.link.isPublished }
        Logger.debug(
            LogTags.EVENT_LINK,
            "Invite replies for ${eventId.take(8)}: ${updated.invites.size} invite(s), $answered answered ($before before), $pending waiting",
            eventId = eventId,
        )
        return updated
    }

    /** Fold one link's inbox into what we hold and acknowledge what was read. */
    private suspend fun drain(link: LinkRecord): LinkRecord {
        // Links that were never published have no inbox to drain.
        if (!link.isPublished) return link

        val drained = client.drainReplies(link.rid)
        // An empty inbox sends no acknowledgement and leaves the link untouched.
        if (drained.isEmpty()) return link

        val share = link.link()
        val held = link.replies.associateBy(::replyKey).toMutableMap()
        var dropped = 0
        for (reply in drained) {
            // A reply that cannot be opened under this link is dropped unread.
            val body = runCatching {
                EventReply.decode(EventLinkSeal.openReply(provider, share, reply.sealed))
            }.getOrNull()

            if (body == null) {
                dropped++
                continue
            }
            val record = CollectedReply(body.replier, body.answer, body.name, body.forVersion, body.at, body.kind, body.plusOne, body.dates)
            val key = replyKey(record)
            val existing = held[key]
            // The newest reply per key wins.
            if (existing == null || existing.at <= record.at) held[key] = record
        }
        if (dropped > 0) {
            Logger.warning(
                LogTags.EVENT_LINK,
                "Dropped $dropped replies that were not sealed under this link",
            )
        }

        // The acknowledgement runs through the last drained id, so replies dropped as unreadable
        // are acknowledged too and will not come back.
        val read = drained.last().id
        client.acknowledgeReplies(link.rid, read)
        return link.copy(replies = held.values.sortedBy { it.at }, lastAcknowledged = read)
    }

    private fun replyKey(reply: CollectedReply): String =
        if (reply.kind == "plusOne") "${reply.kind}:${reply.plusOne?.slot}" else "${reply.kind}:${reply.replier}"

    /**
     * The people behind the places: the most recent report for a slot wins,
     * and only one that says GOING leaves a guest in the place.
     */
    private fun applyReports(places: List<PlusOnePlace>, replies: List<CollectedReply>): List<PlusOnePlace> {
        val reports = replies.filter { it.kind == "plusOne" && it.plusOne != null }
        return places.map { place ->
            val latest = reports
                .filter { it.plusOne!!.slot == place.slot }
                .maxByOrNull { it.at }
            if (latest == null) {
                place
            } else {
                val report = latest.plusOne!!
                place.copy(
                    guest =
                        report.takeIf { it.answer == "GOING" }?.let {
                            PlusOneGuest(it.name, it.answer, it.link, latest.at)
                        },
                )
            }
        }
    }

    /** A summary for the organiser's screen. */
    fun tally(shared: SharedEvent): InviteTally {
        val answers = shared.invites.map { it.getAnswer()?.answer }
        val anyone = shared.anyone?.link?.replies
            ?.filter { it.kind == "answer" }
            .orEmpty()
        return InviteTally(
            going = answers.count { it == "GOING" },
            cantMakeIt = answers.count { it == "CANT_MAKE_IT" },
            notReplied = shared.invites.count { it.getAnswer() == null && it.link.isPublished },
            // Not yet published, so they cannot answer yet.
            notSent = shared.invites.count { !it.link.isPublished },
            plusOnesGoing = shared.invites.sumOf { invite -> invite.places.count { it.guest?.answer == "GOING" } },
            anyoneGoing = anyone.count { it.answer == "GOING" },
            anyoneCantMakeIt = anyone.count { it.answer == "CANT_MAKE_IT" },
        )
    }

    // -- helpers ---------------------------------------------------------

    private fun mint(): LinkRecord {
        val link = EventShareLink.create(provider, organiser.publicKey)
        return LinkRecord(
            secret = EventShareLink.encodeField(link.secret),
            fingerprint = EventShareLink.encodeField(link.fingerprint),
            rid = EventLinkSeal.rid(provider, link),
        )
    }

    /** A ticket reference: three letters, a dash and three letters or digits. */
    private fun mintReference(): String {
        val bytes = provider.randomBytes(6)
        // Masking keeps each byte within 0..255 before the modulo. For example, byte -1 becomes
        // 255, which gives 255 % 24 = 15, the letter R, and in the tail 255 % 32 = 31, the
        // character 9.
        val letters = (0..2).map { REFERENCE_LETTERS[(bytes[it].toInt() and 0xff) % 24] }
        val tail = (3..5).map { REFERENCE_ALPHABET[(bytes[it].toInt() and 0xff) % 32] }
        return letters.joinToString("") + "-" + tail.joinToString("")
    }

    private fun nextContentVersion(link: LinkRecord, event: PublishedEvent): Int {
        // A link's first publish starts at content version 1.
        val previous = link.lastPublished ?: return 1
        return if (mattersChanged(previous, event)) link.contentVersion + 1 else link.contentVersion
    }

    /**
     * What changed in this edition and what it was before.  Null when the link
     * was never published, and last time's note when the content version did
     * not move.
     */
    private fun changeNote(link: LinkRecord, event: PublishedEvent, contentVersion: Int): PublishedChange? {
        val previous = link.lastPublished ?: return null
        // When the content version did not move, last time's note is repeated rather than cleared.
        if (contentVersion == link.contentVersion) return previous.change

        cancelledDate(previous, event)?.let { date ->
            return PublishedChange("date-cancelled", date, now())
        }

        // One field per edit; the date outranks the others.
        val field = when {
            previous.timing.startDate != event.timing.startDate -> "date"
            previous.timing.startTime != event.timing.startTime -> "start"
            previous.timing.endTime != event.timing.endTime -> "end"
            previous.location?.displayText != event.location?.displayText -> "location"
            else -> "date"
        }

        val before = when (field) {
            "start" -> previous.timing.startTime
            "end" -> previous.timing.endTime
            "location" -> previous.location?.displayText
            else -> previous.timing.startDate
        }
        return PublishedChange(field, before, now())
    }

    /**
     * The earliest date from today on that the last edition had and this one
     * dropped, or null when this edition is not just cancelling dates: the
     * times, the all-day flag and the place must be unchanged, and no date may
     * have been added on or before the last old one.
     */
    private fun cancelledDate(last: PublishedEvent, next: PublishedEvent): String? {
        val before = last.timing
        val after = next.timing
        val sameOccasion =
            before.startTime == after.startTime &&
                before.endTime == after.endTime &&
                before.allDay == after.allDay
        if (!sameOccasion) return null

        if (last.location?.displayText != next.location?.displayText) return null

        // A missing zone, or one TimeZone.of cannot parse, falls back to UTC.
        val zone = runCatching { TimeZone.of(after.timeZone) }.getOrDefault(TimeZone.UTC)
        // Today is in ISO yyyy-MM-dd form, whose text order is date order. It is compared as text
        // with the event dates.
        val today = Instant.fromEpochMilliseconds(now()).toLocalDateTime(zone).date.toString()

        val horizon = before.dates.maxOrNull() ?: return null
        // For example, with old dates 05-01, 05-08 and 05-15, adding 05-22 is still a
        // cancellation, but adding 05-03 is not.
        if (after.dates.any { it !in before.dates && it <= horizon }) return null

        // Continuing the example, new dates 05-08 and 05-22 seen on 05-02 give 05-01 as dropped
        // but past, so the result is 05-15.
        return before.dates.filter { it !in after.dates && it >= today }.minOrNull()
    }

    /** The requested lease, held between MIN_LEASE_MS and MAX_LEASE_MS from now. */
    private fun leaseFor(leaseUntil: Long?): Long {
        val floor = now() + MIN_LEASE_MS
        val ceiling = now() + MAX_LEASE_MS
        // A null request gets MAX_LEASE_MS (402 days). A request for 10 days from now is raised to
        // MIN_LEASE_MS (30 days). A time in the past also becomes 30 days.
        return (leaseUntil ?: ceiling).coerceIn(floor, ceiling)
    }

    companion object {
        /** Publishes tried before a run of stale answers is given up on. */
        const val MAX_STALE_RETRIES = 4

        /** The shortest lease a publish asks for. */
        const val MIN_LEASE_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** The longest lease a publish asks for. */
        const val MAX_LEASE_MS: Long = 402L * 24 * 60 * 60 * 1000

        /** Renew inside this window of lapsing. */
        const val RENEW_WITHIN_MS: Long = 90L * 24 * 60 * 60 * 1000

        /** The longest a farewell stays on the relay. */
        const val FAREWELL_LEASE_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** Links minted for each plus-one place. */
        const val POOL_SIZE: Int = 3

        private const val REFERENCE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ"
        private const val REFERENCE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Whether the timing or the place changed between two editions. */
        fun mattersChanged(last: PublishedEvent, next: PublishedEvent): Boolean =
            last.timing.startDate != next.timing.startDate ||
                last.timing.startTime != next.timing.startTime ||
                last.timing.endTime != next.timing.endTime ||
                last.location?.displayText != next.location?.displayText ||
                last.timing.endDate != next.timing.endDate ||
                last.timing.allDay != next.timing.allDay ||
                last.timing.dates != next.timing.dates
    }
}
