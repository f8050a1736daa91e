/*
 * Runs an organiser's EventLinkPublisher against a real HTTP server and guest readers. The tests
 * drive prepare, publish, renewIfDue, cancel, withdraw and forget, and check link versions, lease
 * bounds, stale-version recovery and reply collection. Each test gets its own EventLinkParties, so
 * nothing carries over between tests, and time passes only by adding HOUR or DAY to parties.now.
 */
package com.ralrazo.sharing.eventlink

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class EventLinkPublisherTest {
    private val parties = EventLinkParties()

    /**
     * Must run after every test to put the global relay setting back and stop the server.
     */
    @AfterEach
    fun close() = parties.close()

    /**
     * Ann with one plus-one place and Bob with none; most tests prepare from this before
     * publishing.
     */
    private val annAndBob = InviteChoices(
        ShareOptions(from = "Sam"),
        listOf(InviteDraft("ann", "Ann", plusOnes = 1), InviteDraft("bob", "Bob")),
    )

    @Test
    fun `J19 publishes an event as share links, then updates, renews, cancels, withdraws and forgets it`(): Unit = runBlocking {
        val org = parties.organiser()
        // Nothing has been prepared, so publish has nothing to send and throws with this message.
        val failed = assertFailsWith<EventLinkException> { org.publish("party", parties.evening(10)) }
        assertEquals("Nothing prepared for party", failed.message)

        val prepared = org.publisher.prepare("party", annAndBob)
        // One link for Ann, POOL_SIZE child links for her single plus-one place, and one link for
        // Bob.
        assertEquals(1 + EventLinkPublisher.POOL_SIZE + 1, prepared.allLinks().size)
        val published = org.publish("party", parties.evening(10))
        // A first publish with no lease asked for sets every link to version 1 and gives it the
        // maximum lease from now.
        assertTrue(published.allLinks().all { it.version == 1 && it.expiresAt == parties.now + EventLinkPublisher.MAX_LEASE_MS })

        val annUrl = org.url("party", "ann")
        // The relay base URL travels percent-encoded in a relay query parameter, ahead of the
        // "#E2." fragment that holds the link.
        val relay = parties.server.baseUrl.replace(":", "%3A").replace("/", "%2F")
        assertTrue(annUrl.contains("?relay=$relay#E2."), annUrl)
        val ann = parties.guest()
        val bob = parties.guest()
        val opened = assertIs<ReadOutcome.Opened>(ann.open(annUrl)).received.event
        assertEquals("Ann", opened.invite?.name)
        assertEquals(EventLinkPublisher.POOL_SIZE, opened.invite?.plusOnes?.single()?.links?.size)
        assertIs<ReadOutcome.Opened>(bob.open(org.url("party", "bob")))
        val bobUrl = org.url("party", "bob")

        // Bob is taken off the list and the date moves forward.
        parties.now += HOUR
        // Bob's draft is dropped and the event moves to day 8, which Ann's link now shows.
        org.publisher.prepare("party", annAndBob.copy(invites = annAndBob.invites.take(1)))
        org.publish("party", parties.evening(8))
        assertEquals(ReceivedChange.DATE, assertIs<ReadOutcome.Opened>(ann.open(annUrl)).change)
        val toBob = assertIs<ReadOutcome.Opened>(bob.open(bobUrl))
        // Bob's link did not receive the new content: he is told he was uninvited, loses his
        // invite and still sees day 10.
        assertEquals(ReceivedChange.UNINVITED, toBob.change)
        assertNull(toBob.received.event.invite)
        assertEquals(parties.day(10), toBob.received.event.timing.startDate)

        assertNull(org.publisher.renewIfDue("party", null))
        parties.now += 320 * DAY
        val renewed = assertNotNull(org.publisher.renewIfDue("party", null)).invites.single().link
        // Version 1 was the first publish, 2 the second and 3 this renewal. Against a 402-day
        // maximum, as the lease test's name gives, about 82 days are left after 320 days, which is
        // inside the 90-day window.
        assertEquals(3, renewed.version)
        assertEquals(parties.now + EventLinkPublisher.MAX_LEASE_MS, renewed.expiresAt)

        org.publisher.cancel("party")
        assertEquals(ReceivedChange.CANCELLED, assertIs<ReadOutcome.Opened>(ann.open(annUrl)).change)
        org.publisher.withdraw("party")
        // Withdraw takes the link down, while the guest keeps its copy marked takenDown.
        assertTrue(assertIs<ReadOutcome.TakenDown>(ann.open(annUrl)).kept!!.takenDown)
        // A withdrawn share stays down: nothing renews it, and sharing it anew mints new links.
        parties.now += 320 * DAY
        assertNull(org.publisher.renewIfDue("party", null))
        assertIs<ReadOutcome.TakenDown>(ann.open(annUrl))
        // A fresh prepare after withdraw mints links whose URLs differ from both earlier ones.
        assertTrue(org.publisher.prepare("party", annAndBob).invites.none { it.link.link().url() in listOf(annUrl, bobUrl) })
        org.publisher.forget("party")
        assertNull(org.store.byEvent("party"))
    }

    @Test
    fun `prepare keeps the links that stay, and publish takes down dropped ones and tells removed guests`(): Unit = runBlocking {
        val org = parties.organiser()
        val first = InviteChoices(
            ShareOptions(),
            listOf(
                InviteDraft("ann", " Ann ", values = mapOf("table" to " 4 ", "diet" to "  "), personalNote = " ", ticket = true, plusOnes = 2),
                InviteDraft("bob", "Bob"),
            ),
        )
        // Prepare trims the name and values and drops blank values and notes. With ticket set, it
        // gives a reference of three letters, a dash and three characters from A-Z or 2-9.
        val before = org.publisher.prepare("party", first)
        val ann = before.invite("ann")!!
        assertEquals("Ann", ann.name)
        assertEquals(mapOf("table" to "4"), ann.values)
        assertNull(ann.personalNote)
        assertTrue(Regex("[A-Z]{3}-[A-Z2-9]{3}").matches(ann.reference!!), ann.reference)
        org.publish("party", parties.evening(10))

        // Ann keeps one plus-one and loses her ticket; Bob is dropped; anyone with the link may come.
        val second = first.copy(invites = listOf(first.invites[0].copy(plusOnes = 1, ticket = false)), anyoneCapacity = 5)
        val after = org.publisher.prepare("party", second)
        val kept = after.invite("ann")!!
        assertEquals(ann.link.rid, kept.link.rid)
        assertEquals(ann.places[0].links.map { it.rid }, kept.places.single().links.map { it.rid })
        assertEquals(ann.reference, kept.reference)
        // Kept links keep their rids, and the reference survives with ticket off. The second
        // place's links wait in retired and Bob's link waits in uninvited until a publish deals
        // with them.
        assertEquals(ann.places[1].links.map { it.rid }, after.retired.map { it.rid })
        assertEquals(listOf(before.invite("bob")!!.link.rid), after.uninvited.map { it.rid })

        // A link dropped before it was ever published is not queued.
        assertEquals(after.retired, org.publisher.prepare("party", second.copy(anyoneCapacity = null)).retired)
        val cleared = org.publish("party", parties.evening(10))
        assertTrue(cleared.retired.isEmpty() && cleared.uninvited.isEmpty())
        for (link in ann.places[1].links) assertNull(org.client.fetch(link.rid))
        // Publish empties both queues. The retired place links are gone from the relay, while
        // Bob's link still answers so his device can learn he was uninvited.
        assertNotNull(org.client.fetch(before.invite("bob")!!.link.rid))
        // The ticket is on again: the reference it had comes back.
        assertEquals(ann.reference, org.publisher.prepare("party", first).invite("ann")!!.reference)
    }

    @Test
    fun `a lease is held between 30 and 402 days and renewed only within 90 days of lapsing`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annAndBob)
        // Prepared but never published, so there is no lease to renew.
        assertNull(org.publisher.renewIfDue("party", null))

        val short = org.publish("party", parties.evening(10), leaseUntil = parties.now + 10 * DAY)
        // A 10-day request is raised to MIN_LEASE_MS. That whole lease already lies within 90 days
        // of lapsing, so renewIfDue renews at once and gives version 2.
        assertEquals(parties.now + EventLinkPublisher.MIN_LEASE_MS, short.expiresAt)
        assertEquals(2, assertNotNull(org.publisher.renewIfDue("party", parties.now + 10 * DAY)).invites[0].link.version)

        val long = org.publish("party", parties.evening(10), leaseUntil = parties.now + 1000 * DAY)
        assertEquals(parties.now + EventLinkPublisher.MAX_LEASE_MS, long.expiresAt)
        // The long request was capped at MAX_LEASE_MS as version 3. With a 402-day maximum, 311
        // days on leaves 91 days, which is not yet due; two more days leave 89, and renewal gives
        // version 4.
        parties.now += 311 * DAY
        assertNull(org.publisher.renewIfDue("party", null))
        parties.now += 2 * DAY
        val renewed = assertNotNull(org.publisher.renewIfDue("party", null))
        // Every publish here sent the same timing, so contentVersion stays 1 while version counts
        // each publish and renewal.
        assertTrue(renewed.allLinks().all { it.version == 4 && it.contentVersion == 1 })
    }

    @Test
    fun `a version the relay already holds is published over, and a relay that stays stale is given up on`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annAndBob)
        val restored = org.publish("party", parties.evening(10))
        org.publish("party", parties.evening(10))
        org.publish("party", parties.evening(10))
        // The organiser's device is put back to an older copy of its store.
        org.store.put(restored)
        // The restored copy still says version 1 while the relay holds 3; publishing over that
        // ends with every link at version 4.
        val again = org.publish("party", parties.evening(10))
        assertTrue(again.allLinks().all { it.version == 4 })
        assertIs<ReadOutcome.Opened>(parties.guest().open(org.url("party", "ann")))

        var tries = 0
        // Hands every call to the real client except publish, which always answers Stale(99) and
        // counts the attempt.
        val stale = object : EventLinkClient by org.client {
            override suspend fun publish(rid: String, envelope: ByteArray, version: Int, expiresAt: Long): PublishOutcome {
                tries++
                return PublishOutcome.Stale(99)
            }
        }
        val stuck = parties.organiser(stale)
        stuck.publisher.prepare("party", annAndBob)
        assertFailsWith<EventLinkException> { stuck.publish("party", parties.evening(10)) }
        // Attempts total exactly MAX_STALE_RETRIES before publish throws, and no link ends up
        // marked as published.
        assertEquals(EventLinkPublisher.MAX_STALE_RETRIES, tries)
        assertTrue(stuck.store.byEvent("party")!!.allLinks().none { it.isPublished })
    }

    @Test
    fun `J20 collects invite replies and counts them`(): Unit = runBlocking {
        val org = parties.organiser()
        // Ann, Bob and an anyone link of capacity 10 are published; Cy is added afterwards, by
        // prepare only.
        org.publisher.prepare("party", annAndBob.copy(anyoneCapacity = 10))
        org.publish("party", parties.evening(10))
        val shared = org.publisher.prepare("party", annAndBob.copy(invites = annAndBob.invites + InviteDraft("cy", "Cy"), anyoneCapacity = 10))
        val ann = parties.guest()
        val annLink = ann.link(org.url("party", "ann"))
        val bob = parties.guest()
        val bobLink = bob.link(org.url("party", "bob"))
        val walkIn = parties.guest()
        val anyoneLink = walkIn.link(shared.anyone!!.link.link().url())
        // Each guest opens their link first, because answering needs the event to be held.
        for ((guest, link) in listOf(ann to annLink, bob to bobLink, walkIn to anyoneLink)) guest.reader.open(link)

        parties.now += HOUR
        ann.reader.answer(annLink, "GOING", name = "Ann")
        bob.reader.answer(bobLink, "GOING")
        walkIn.reader.answer(anyoneLink, "CANT_MAKE_IT", name = "Dee")
        // A reply sealed under Bob's link lands in Ann's inbox.
        val annRid = EventLinkSeal.rid(parties.provider, annLink)
        // This reply is sealed with Bob's link but posted to Ann's inbox; collecting drops it, so
        // Ann's link lists only her own reply.
        val stray = EventReply("someone", "GOING", forVersion = 1, at = parties.now)
        org.client.postReply(annRid, EventLinkSeal.sealReply(parties.provider, bobLink, stray.encode()))

        val collected = assertNotNull(org.publisher.collectReplies("party"))
        assertEquals(InviteTally(2, 0, 0, 1, 0, 0, 1), org.publisher.tally(collected))
        assertEquals(listOf("Ann"), collected.invite("ann")!!.link.replies.map { it.name })
        assertTrue(org.client.drainReplies(annRid).isEmpty())

        parties.now += HOUR
        ann.reader.answer(annLink, "CANT_MAKE_IT", name = "Ann")
        val changed = assertNotNull(org.publisher.collectReplies("party"))
        // When Ann switches from GOING to CANT_MAKE_IT, the tally's first field drops by one and
        // its second field rises by one.
        assertEquals(InviteTally(1, 1, 0, 1, 0, 0, 1), org.publisher.tally(changed))
        assertEquals(listOf("CANT_MAKE_IT"), changed.invite("ann")!!.link.replies.map { it.answer })
    }

    @Test
    fun `a reply that arrives late does not replace a newer one from the same guest`(): Unit = runBlocking {
        val org = parties.organiser()
        org.publisher.prepare("party", annAndBob)
        org.publish("party", parties.evening(10))
        val ann = parties.guest()
        val link = ann.link(org.url("party", "ann"))
        ann.reader.open(link)
        parties.now += HOUR
        ann.reader.answer(link, "GOING")
        org.publisher.collectReplies("party")

        // Her other device answered earlier, and that reply reaches the relay only now.
        val late = EventReply(ann.held(link).replier, "CANT_MAKE_IT", forVersion = 1, at = parties.now - 1)
        org.client.postReply(EventLinkSeal.rid(parties.provider, link), EventLinkSeal.sealReply(parties.provider, link, late.encode()))
        val collected = assertNotNull(org.publisher.collectReplies("party"))
        assertEquals("GOING", collected.invite("ann")!!.getAnswer()?.answer)
    }

    @Test
    fun `an inbox that cannot be read keeps the replies drained before it`(): Unit = runBlocking {
        val http = parties.client()
        var unreachable: String? = null
        // Only drainReplies for the rid held in unreachable throws; that rid is set after publish,
        // so publishing is unaffected.
        val org = parties.organiser(object : EventLinkClient by http {
            override suspend fun drainReplies(rid: String): List<InboxItem> =
                if (rid == unreachable) throw EventLinkException("unreachable") else http.drainReplies(rid)
        })
        org.publisher.prepare("party", annAndBob)
        org.publish("party", parties.evening(10))
        val ann = parties.guest()
        val link = ann.link(org.url("party", "ann"))
        ann.reader.open(link)
        ann.reader.answer(link, "GOING")
        unreachable = org.store.byEvent("party")!!.invite("bob")!!.link.rid
        assertFailsWith<EventLinkException> { org.publisher.collectReplies("party") }
        // Ann's reply was drained before Bob's inbox failed, and it is already saved even though
        // collectReplies threw.
        assertEquals("GOING", org.store.byEvent("party")!!.invite("ann")!!.getAnswer()?.answer)
    }
}
