/*
 * Drives guests' EventLinkReader against events an organiser publishes through EventLinkParties.
 * The tests cover opening links, answering, putting events on the calendar, following the
 * organiser's updates, the failures open reports, and the plus-one places a guest hands on. Each
 * result is checked both in the ReadOutcome and in what the reader's store holds.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.relay.sharingHttpClient
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import standin.server.StandInServer

class EventLinkReaderTest {
    private val parties = EventLinkParties()

    @AfterEach
    fun close() = parties.close()

    /**
     * One invite for Ann from Sam, with the given number of plus-one places.
     */
    private fun annWith(plusOnes: Int = 0) =
        InviteChoices(ShareOptions(from = "Sam"), listOf(InviteDraft("ann", "Ann", plusOnes = plusOnes)))

    @Test
    fun `J21 opens received event links, answers one and puts it on the calendar`(): Unit = runBlocking {
        val org = parties.organiser()
        for (event in listOf("party", "dinner")) {
            org.publisher.prepare(event, annWith())
            org.publish(event, parties.evening(10, 11))
        }
        val ann = parties.guest()
        val partyUrl = org.url("party", "ann")
        // parse accepts neither a whole URL nor a fragment with a trailing slash.
        assertNull(EventShareLink.parse(partyUrl))
        assertNull(EventShareLink.parse(partyUrl.substringAfter('#') + "/"))
        val party = ann.link(partyUrl)
        val dinner = ann.link(org.url("dinner", "ann"))
        // A first open has nothing to compare against, so it reports no change.
        for (link in listOf(party, dinner)) assertNull(assertIs<ReadOutcome.Opened>(ann.reader.open(link)).change)

        parties.now += HOUR
        // MAYBE is refused; GOING and CANT_MAKE_IT are the answers these tests send.
        assertFailsWith<IllegalArgumentException> { ann.reader.answer(party, "MAYBE") }
        val days = listOf(parties.day(11), parties.day(10), parties.day(11))
        val answered = ann.reader.answer(party, "GOING", name = "Ann", dates = days)
        // Answer dates are sorted and deduplicated: day 11, day 10, day 11 becomes day 10, day 11.
        assertEquals(listOf(parties.day(10), parties.day(11)), answered.answerDates)
        val reply = assertNotNull(org.publisher.collectReplies("party")?.invite("ann")?.getAnswer())
        // The reply reaches the organiser with its name and dates and the version 1 it answered.
        assertEquals(listOf("GOING", "Ann", 1), listOf(reply.answer, reply.name, reply.forVersion))
        assertEquals(answered.answerDates, reply.dates)
        assertEquals("CANT_MAKE_IT", reply.answerOn(parties.day(10)))

        ann.reader.putOnCalendar(answered.rid, "cal-event-7")
        // putOnCalendar records the calendar's event id on the held copy.
        assertEquals("cal-event-7", ann.held(party).calendarEventId)

        org.publish("dinner", parties.evening(10, 11, start = "19:00"))
        // refreshAll reopens the held links and pairs each held entry with its outcome.
        val refreshed = ann.reader.refreshAll().associate { (held, outcome) -> held.rid to outcome }
        assertEquals(2, refreshed.size)
        assertEquals(ReceivedChange.TIME, assertIs<ReadOutcome.Opened>(refreshed[ann.held(dinner).rid]).change)
        // Only dinner's start time moved; the party is unchanged and keeps Ann's GOING.
        assertNull(assertIs<ReadOutcome.Opened>(refreshed[answered.rid]).change)
        assertEquals("GOING", ann.held(party).answer)
    }

    @Test
    fun `updates reach the guest - a cancelled date is struck, a time change keeps the answer, a date change clears it`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("club", annWith())
        org.publish("club", parties.evening(10, 17, 24))
        val ann = parties.guest()
        val link = ann.link(org.url("club", "ann"))
        ann.reader.open(link)
        ann.reader.answer(link, "GOING")

        parties.now += HOUR
        // Day 17 is dropped: it is struck rather than removed, and the answer stays.
        org.publish("club", parties.evening(10, 24))
        val struck = assertIs<ReadOutcome.Opened>(ann.reader.open(link))
        assertEquals(ReceivedChange.DATE_CANCELLED, struck.change)
        assertEquals(listOf(parties.day(17)), struck.received.struckDates)
        assertEquals("GOING", struck.received.answer)
        // removeStruckDate clears the strike once the guest has seen it.
        assertEquals(emptyList(), ann.reader.removeStruckDate(struck.received.rid, parties.day(17))?.struckDates)

        org.publish("club", parties.evening(10, 24, start = "19:00"))
        val later = assertIs<ReadOutcome.Opened>(ann.reader.open(link))
        assertEquals(ReceivedChange.TIME, later.change)
        // A new start time on its own keeps the answer.
        assertEquals("GOING", later.received.answer)

        parties.now += HOUR
        org.publish("club", parties.evening(9, 10, 24, start = "19:00"))
        val moved = assertIs<ReadOutcome.Opened>(ann.reader.open(link))
        assertEquals(ReceivedChange.DATE, moved.change)
        assertNull(moved.received.answer)
        // Adding day 9 changes the dates, which clears the answer and stamps answerClearedAt with
        // the current clock.
        assertEquals(parties.now, moved.received.answerClearedAt)
        val again = assertIs<ReadOutcome.Opened>(ann.reader.open(link))
        assertNull(again.change)
        // Reopening with nothing new reports no change and leaves the held copy as it was.
        assertEquals(moved.received, again.received)
    }

    @Test
    fun `open says what went wrong and keeps what it holds`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annWith())
        org.publish("party", parties.evening(10))
        val ann = parties.guest()
        val link = ann.link(org.url("party", "ann"))
        ann.reader.open(link)
        val held = ann.held(link)

        val someoneElse = TestDevices.store().deviceKeys().identity.signingPublicKey
        val forged = EventShareLink(link.secret, EventShareLink.fingerprintOf(parties.provider, someoneElse))
        val refused = assertIs<ReadOutcome.CannotOpen>(ann.reader.open(forged))
        // Same secret but another key's fingerprint: open refuses with NOT_THE_ORGANISER and
        // returns the held copy unchanged.
        assertEquals(SealFailure.NOT_THE_ORGANISER, refused.failure)
        assertEquals(held, refused.held)

        // A server started and then stopped leaves an address with nothing listening, so the
        // reader reports Offline with what it holds.
        val gone = StandInServer.start().also { it.stop() }
        sharingHttpClient().use { http ->
            val offline = EventLinkReader(parties.provider, HttpEventLinkClient(http, gone.baseUrl), ann.store, { parties.now }) { "x" }
            assertEquals(ReadOutcome.Offline(held), offline.open(link))
        }

        val never = EventShareLink.create(parties.provider, someoneElse)
        // A link that was never published has nothing at the relay and nothing held, so it reads
        // as taken down with no copy and cannot be answered.
        assertEquals(ReadOutcome.TakenDown(null), ann.reader.open(never))
        assertFailsWith<IllegalStateException> { ann.reader.answer(never, "GOING") }

        org.publisher.withdraw("party")
        // After withdraw the held copy is kept and marked takenDown; refreshAll then returns
        // nothing even though the store still holds the entry.
        assertEquals(ReadOutcome.TakenDown(held.copy(takenDown = true)), ann.reader.open(link))
        assertEquals(emptyList(), ann.reader.refreshAll())
        assertEquals(listOf(held.rid), ann.store.all().map { it.rid })
    }

    @Test
    fun `J22 a guest passes on plus-one places, hears who comes and gives a place to someone else`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annWith(plusOnes = 2))
        org.publish("party", parties.evening(10))
        val ann = parties.guest()
        val link = ann.link(org.url("party", "ann"))
        ann.reader.open(link)

        val first = assertNotNull(ann.reader.placeLink(link, 1))
        // Asking again for place 1 returns the same link until the place is given to someone else.
        assertEquals(first, ann.reader.placeLink(link, 1))
        val bo = parties.guest()
        val boLink = bo.link(first.url())
        assertIs<ReadOutcome.Opened>(bo.reader.open(boLink))
        // The place's guest sees the event as Ann's guest.
        assertEquals("Ann", bo.held(boLink).event.invite?.guestOf)
        val cy = parties.guest()
        val cyLink = cy.link(assertNotNull(ann.reader.placeLink(link, 2)).url())
        cy.reader.open(cyLink)

        parties.now += HOUR
        val noName = assertFailsWith<IllegalArgumentException> { bo.reader.answer(boLink, "GOING", name = " B ") }
        assertEquals("A plus one gives their name", noName.message)
        bo.reader.answer(boLink, "GOING", name = "Bo")
        cy.reader.answer(cyLink, "CANT_MAKE_IT", name = "Cy")

        val places = assertNotNull(ann.reader.pollPlaces(link)).places
        // Bo's GOING reached the organiser but Cy's CANT_MAKE_IT did not, so the organiser shows
        // only Bo and counts one plus-one going.
        assertEquals(listOf("Bo" to true, "Cy" to false), listOf(1, 2).map { places.getValue(it).guest!!.name to places.getValue(it).toldOrganiser })
        val seen = assertNotNull(org.publisher.collectReplies("party"))
        assertEquals(listOf("Bo", null), seen.invite("ann")!!.places.map { it.guest?.name })
        assertEquals(1, org.publisher.tally(seen).plusOnesGoing)

        parties.now += HOUR
        // sendToSomeoneElse empties place 1. Bo's link then reads as moved on, the organiser's
        // count drops to 0, and the next place link carries a new secret.
        val moved = assertNotNull(ann.reader.sendToSomeoneElse(link, 1))
        assertEquals(HostedPlace(linkIndex = 1), moved.places.getValue(1))
        assertIs<ReadOutcome.MovedOn>(bo.reader.open(boLink))
        assertEquals(0, org.publisher.tally(assertNotNull(org.publisher.collectReplies("party"))).plusOnesGoing)
        val next = assertNotNull(ann.reader.placeLink(link, 1))
        assertNotEquals(first.secret.toList(), next.secret.toList())
        assertIs<ReadOutcome.Opened>(parties.guest().open(next.url()))
    }

    @Test
    fun `a place's guest reaches the organiser only while telling is on, and a place link needs its host key`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annWith(plusOnes = 1))
        org.publish("party", parties.evening(10))
        val ann = parties.guest()
        val link = ann.link(org.url("party", "ann"))
        ann.reader.open(link)
        val place = assertNotNull(ann.reader.placeLink(link, 1))
        // Telling is turned off before anyone answers through the place.
        ann.reader.setTellOrganiser(link, false)

        // A place link rebuilt from just its secret and fingerprint lacks the host key, so it
        // cannot be opened.
        assertEquals(ReadOutcome.MissingKey, parties.guest().reader.open(EventShareLink(place.secret, place.fingerprint)))
        val bo = parties.guest()
        val boLink = bo.link(place.url())
        bo.reader.open(boLink)
        parties.now += HOUR
        bo.reader.answer(boLink, "GOING", name = "Bo")

        // Ann's refresh picks up Bo's answer, but with telling off it stays with her and the
        // organiser counts no plus-ones going.
        ann.reader.refreshAll()
        val hosted = ann.held(link).places.getValue(1)
        assertEquals("Bo", hosted.guest?.name)
        assertFalse(hosted.toldOrganiser)
        assertEquals(0, org.publisher.tally(assertNotNull(org.publisher.collectReplies("party"))).plusOnesGoing)

        // tellOrganiser passes place 1's answer on, after which the organiser counts it.
        assertTrue(assertNotNull(ann.reader.tellOrganiser(link, 1)).places.getValue(1).toldOrganiser)
        assertEquals(1, org.publisher.tally(assertNotNull(org.publisher.collectReplies("party"))).plusOnesGoing)
    }
}
