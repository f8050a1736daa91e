/*
 * Sets up a shared event-link test world: a local server started by StandInServer, with the global
 * event-link relay pointed at it. Organiser and guest devices each get their own HTTP client and
 * sealed store, but all of them read the one mutable clock now. Tests move now forward to pass
 * time and must call close afterwards.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.sharing.SharingConfiguration
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedStore
import io.ktor.client.HttpClient
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.layeredencryption.toHexString
import standin.server.StandInServer

/**
 * In milliseconds. The Long literal makes DAY 86,400,000 and keeps sums such as 320 * DAY, about
 * 27.6 billion, clear of Int overflow.
 */
internal const val HOUR = 60L * 60 * 1000
internal const val DAY = 24 * HOUR

/**
 * The devices of an organiser and their guests around one stand-in event-link server, each with
 * its own stores and all on one clock. The event-link relay is the configured one.
 */
internal class EventLinkParties : AutoCloseable {
    val provider = TestDevices.provider
    val server: StandInServer = StandInServer.start()
    /**
     * Read before init overwrites the global setting, so close can restore whatever the
     * configuration held.
     */
    private val relayBefore = SharingConfiguration.eventLinkRelay
    private val clients = mutableListOf<HttpClient>()

    /** Every device's clock. It starts at the real time, as the stand-in lets links lapse by that. */
    var now = System.currentTimeMillis()
    /**
     * Fixed at construction, so moving now forward later does not change which date day(0) gives.
     */
    private val today = Instant.fromEpochMilliseconds(now).toLocalDateTime(TimeZone.UTC).date

    init {
        SharingConfiguration.eventLinkRelay = { server.baseUrl }
    }

    /** A device's event-link client, at the relay the configuration names. */
    fun client(): HttpEventLinkClient =
        HttpEventLinkClient(sharingHttpClient().also(clients::add), SharingConfiguration.eventLinkRelay()!!)

    /**
     * Each call draws a fresh 32-byte key over empty storage, so no party can read another party's
     * entries.
     */
    fun sealed(name: String) = SealedStore(provider, provider.randomBytes(32), InMemoryKeyValueStorage(), name)

    fun organiser(client: EventLinkClient = client()) = Organiser(client)

    fun guest() = Guest()

    /** The date [days] after the day the clock started on, in UTC. */
    fun day(days: Int): String = today.plus(days, DateTimeUnit.DAY).toString()

    /** An evening event on the given days from today. */
    fun evening(vararg days: Int, start: String = "18:00") =
        PublishedTiming(startDate = day(days.first()), startTime = start, endTime = "22:00", dates = days.map(::day))

    /**
     * Restores the global relay first, then closes every client handed out and stops the server;
     * the tests run this after each test.
     */
    override fun close() {
        SharingConfiguration.eventLinkRelay = relayBefore
        clients.forEach { it.close() }
        server.stop()
    }

    /** The organiser's device: its signing key, its own sealed store of shared events. */
    inner class Organiser(val client: EventLinkClient) {
        val store = SealedSharedEventStore(sealed("shared-events"))
        /**
         * The clock lambda reads the outer now on every call, so a test moves the publisher's time
         * just by changing parties.now.
         */
        val publisher = EventLinkPublisher(
            provider, EventLinkSeal.organiserKey(TestDevices.store().deviceKeys()), client, store,
        ) { now }

        /** Publishes as the app does: each guest's link shows the event with their invite, each place link the place. */
        suspend fun publish(eventId: String, timing: PublishedTiming, leaseUntil: Long? = null) =
            publisher.publish(eventId, { shared -> views(shared, timing) }, leaseUntil)

        /** The URL sent to the guest [inviteId]. */
        fun url(eventId: String, inviteId: String) = store.byEvent(eventId)!!.invite(inviteId)!!.link.link().url()

        /**
         * An invite's own link shows the guest's name and plus-one places, with each place listing
         * its child links by secret and fingerprint. Every child link shows an invite naming the
         * host in guestOf and replying to the host. The anyone link, when present, carries its
         * capacity.
         */
        private fun views(shared: SharedEvent, timing: PublishedTiming) = buildMap {
            for (invite in shared.invites) {
                val places = invite.places.map { place ->
                    PublishedPlusOnePlace(place.slot, place.links.map { PublishedChildLink(it.secret, it.fingerprint) })
                }
                put(invite.link.rid, PublishedEvent(timing, invite = PublishedInvite(invite.name, plusOnes = places), answers = PublishedReplies(1)))
                for (link in invite.places.flatMap { it.links }) {
                    val place = PublishedInvite(guestOf = invite.name, replyTo = PublishedInvite.REPLY_TO_HOST)
                    put(link.rid, PublishedEvent(timing, invite = place, answers = PublishedReplies(1)))
                }
            }
            shared.anyone?.let { put(it.link.rid, PublishedEvent(timing, answers = PublishedReplies(it.capacity))) }
        }
    }

    /** A guest's device: its own sealed store of received events. */
    inner class Guest {
        val client = client()
        val store = SealedReceivedEventStore(sealed("received-events"))
        /**
         * Reply identities are "replier-" followed by 16 hex characters from 8 random bytes.
         */
        val reader = EventLinkReader(provider, client, store, { now }) { "replier-" + provider.randomBytes(8).toHexString() }

        /** The event link in a URL this device was sent, read as the app reads an opened link. */
        fun link(url: String): EventShareLink {
            val fragment = url.substringAfter('#')
            // The text between '#' and the first '.' goes in as the first argument, e.g.
            // "...#E2.abc" gives "E2"; the cast throws if the fragment parses to anything other
            // than an event.
            return (EventLinks.parse(fragment.substringBefore('.'), fragment) as ScannedEvent).link
        }

        suspend fun open(url: String) = reader.open(link(url))

        /**
         * The !! requires that the link is already held, as it is after open.
         */
        fun held(link: EventShareLink) = store.byRid(EventLinkSeal.rid(provider, link))!!
    }
}
