/*
 * Runs MailboxSync rounds between paired devices against a local relay server started for each
 * test. Each test builds stores with TestDevices.group and wraps each one in a MailboxDevice that
 * wires the sync to its store. It then calls runOnce in a chosen order and checks the returned
 * MailboxRound, the store, and the relay state read back through HttpRelayClient.state. Order
 * matters: a peer only sees a change after the author's round has pushed it, and an author only
 * sees confirmation after the peer's round. Every server is kept in a list so that stop can shut
 * them all, and the shared HTTP client, after each test.
 */
package com.ralrazo.sharing.relay

import com.ralrazo.sharing.CalendarJobs
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.storage.RelayRemoval
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import io.ktor.client.HttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import standin.server.StandInServer
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

/** A device's relay round wired to its store, as the app wires it. */
private class MailboxDevice(
    val store: SharedCalendarStore,
    http: HttpClient,
    client: ((HttpRelayClient) -> RelayClient)? = null,
    var token: String? = null,
) {
    /**
     * One engine serves both the client and the sync, so the device id and lane they use always
     * match.
     */
    val engine = TestDevices.engine(store)
    /**
     * The slot id comes from the store's master key, so every device holding the same key reaches
     * the same slot; the non-null assertions require a paired store with a relay URL.
     */
    val client = HttpRelayClient(
        http, store.relayBaseUrl!!,
        RelaySlot.idFor(TestDevices.provider, store.masterKey()!!), engine.deviceId,
    )
    /**
     * Collects every membership log a round hands over from a peer; the first test compares it
     * with the sender's own serialised log.
     */
    val peerLogs = mutableListOf<ByteArray>()
    /**
     * The registered token and the owed ring live only in this object; the sync reads and updates
     * them through the lambdas below, so a fresh MailboxDevice starts with neither.
     */
    var registered: String? = null
    var owed = false
    /**
     * When a wrapper is given, the sync talks through it while this.client stays unwrapped for
     * state reads. Removal and rejoin go through the store, so they outlast the device object.
     */
    val sync = MailboxSync(
        engine, client?.invoke(this.client) ?: this.client, store.peerAckLedger(engine.lane), engine.deviceId,
        pushToken = { token },
        registeredToken = { registered },
        onTokenRegistered = { registered = it },
        ownLog = { store.membershipLog()?.serialise() },
        onPeerLog = { peerLogs += it },
        onPeerSeen = { store.markMemberSeen(it) },
        doorbellOwed = { owed },
        onDoorbellOwed = { owed = it },
        members = { store.otherMemberIds() },
        onRemoved = { store.noteRelayRemoval(it) },
        knownRemovedAt = { store.relayRemoval()?.removedAtMillis },
        rejoinWanted = { store.relayRemoval()?.rejoinRequestedAtMillis != null },
        onRejoined = { store.clearRelayRemoval() },
    )

    /**
     * Gives each record a title equal to its id and a fixed start date, so has(id) can find it
     * after a sync.
     */
    fun edit(id: String) {
        engine.edit(id, mapOf(SharedField.TITLE to SharedValue.Text(id), SharedField.START_DATE to SharedValue.Date("2026-07-01")))
    }

    fun has(id: String) = engine.getState().record(id) != null
}

class MailboxSyncTest {
    private val servers = mutableListOf<StandInServer>()
    private val http = sharingHttpClient()

    /**
     * Starts one server per call and registers it for stop; doorbell and idleLimit are handed to
     * the server as given.
     */
    private fun pair(doorbell: Boolean = false, idleLimit: Duration = 180.days): List<SharedCalendarStore> =
        TestDevices.group(2, StandInServer.start(doorbell = doorbell, idleLimit = idleLimit).also { servers += it }.baseUrl)

    @AfterEach
    fun stop() {
        servers.forEach { it.stop() }
        http.close()
    }

    @Test
    fun `two devices sync their changes through the relay mailbox`() = runBlocking<Unit> {
        val (a, b) = pair().map { MailboxDevice(it, http) }
        a.edit("evt-1")
        a.edit("evt-2")
        // The relay has no push service: the round still goes through, and the ring is not owed.
        var first: MailboxRound? = null
        // CalendarJobs.logged captures what the block logs, so the missing-credentials message can
        // be checked.
        val log = CalendarJobs.logged { first = a.sync.runOnce() }
        assertEquals(2, first?.pushed)
        assertContains(log, "the relay has no push credentials")
        assertEquals(false, a.owed)

        // b's first round fetches both of a's ops and receives a's membership log along with them.
        val pulled = b.sync.runOnce()
        assertEquals(2, pulled.fetched)
        assertTrue(b.has("evt-1") && b.has("evt-2"))
        assertContentEquals(a.store.membershipLog()!!.serialise(), b.peerLogs.single())

        // Only this second round of a sees b's acknowledgement: both ops are confirmed, eviction
        // is allowed and b is recorded as seen.
        val confirmed = a.sync.runOnce()
        assertEquals(2, confirmed.partnerConfirmed)
        assertTrue(confirmed.safeToEvict)
        assertNotNull(a.store.memberLastSeen()[b.engine.deviceId])
    }

    @Test
    fun `a device that lost its own lane reads it back from the relay and carries on`() = runBlocking<Unit> {
        val (sa, sb) = pair()
        val a = MailboxDevice(sa, http)
        val b = MailboxDevice(sb, http)
        a.edit("evt-1")
        a.edit("evt-2")
        a.sync.runOnce()
        // A new device object on the same store gets a new engine, which must read its own lane
        // back from the relay before it has the events.
        val restarted = MailboxDevice(sa, http)
        restarted.sync.runOnce()
        assertTrue(restarted.has("evt-1") && restarted.has("evt-2"))
        restarted.edit("evt-3")
        // Only evt-3 is pushed, so the lane read back carried on after evt-2 instead of resending
        // it.
        assertEquals(1, restarted.sync.runOnce().pushed)
        b.sync.runOnce()
        assertEquals(listOf("evt-1", "evt-2", "evt-3"), b.engine.sharedEventSeries().map { it.id }.sorted())
    }

    @Test
    fun `a ring that fails stays owed until a later round rings it`() = runBlocking<Unit> {
        val (sa, sb) = pair(doorbell = true)
        var bellWorks = false
        // The wrapper forwards every call to the real client but throws on ping until bellWorks is
        // set, so the first ring fails.
        val a = MailboxDevice(sa, http, client = { relay ->
            object : RelayClient by relay {
                override suspend fun ping(fromDeviceId: String) =
                    if (bellWorks) relay.ping(fromDeviceId) else throw RelayException("no answer")
            }
        }, token = "token-a")
        val b = MailboxDevice(sb, http, token = "token-b")
        // b syncs first so that its token is registered before a rings.
        b.sync.runOnce()
        a.edit("evt-1")
        a.sync.runOnce()
        // The failed ring leaves the debt set, while a's token is still registered in the same
        // round.
        assertTrue(a.owed)
        assertEquals("token-a", a.registered)

        b.edit("evt-2")
        b.sync.runOnce()
        bellWorks = true
        // After b has pushed, a's next round pays the ring it owed; the log reports the one other
        // registered device reached.
        val log = CalendarJobs.logged { a.sync.runOnce() }
        assertEquals(false, a.owed)
        assertContains(log, "owed from an earlier round, reaching 1 of 1 registered device(s)")
        assertEquals(listOf(a.engine.deviceId, b.engine.deviceId).sorted(), a.client.state()!!.push.sorted())

        // Wake-ups turned off: the token is withdrawn once, and later rounds leave it be.
        a.token = null
        assertContains(CalendarJobs.logged { a.sync.runOnce() }, "wake-ups off")
        // With the token withdrawn, only b's id is left in the relay's push list, and the next
        // round does not withdraw again.
        assertEquals(listOf(b.engine.deviceId), a.client.state()!!.push)
        assertFalse(CalendarJobs.logged { a.sync.runOnce() }.contains("wake-ups off"))
    }

    @Test
    fun `a device the relay removed stays out until it asks to rejoin, then catches up and syncs`() = runBlocking<Unit> {
        val (a, b) = pair(idleLimit = 2.seconds).map { MailboxDevice(it, http) }
        a.edit("evt-a1")
        a.sync.runOnce()
        b.sync.runOnce()
        // Asking to rejoin with no removal stored does nothing.
        b.store.requestRejoin()
        assertNull(b.store.relayRemoval())

        // b keeps syncing while a stays idle past the relay's limit.
        b.edit("evt-b1")
        b.edit("evt-b2")
        // Six rounds half a second apart, about three seconds, keep b active while a stays idle
        // beyond the two-second limit.
        repeat(6) {
            b.sync.runOnce()
            delay(500)
        }
        a.edit("evt-a2")
        // a's next round reports the removal time, and the store records it as a removal with no
        // rejoin requested.
        val removedAt = assertNotNull(a.sync.runOnce().removedAtMillis)
        assertEquals(RelayRemoval(removedAt), a.store.relayRemoval())
        val relay = b.client.state()!!
        // The relay lists a as removed and drops its cursor, and a's lane still holds only evt-a1:
        // evt-a2 was not pushed and b's ops were not fetched.
        assertEquals(mapOf(a.engine.deviceId to removedAt), relay.removed)
        assertTrue(a.engine.deviceId !in relay.cursors)
        assertEquals(1, relay.lanes[a.engine.lane]?.count)
        assertTrue(!a.has("evt-b1"))

        // Once a rejoin is requested, one round clears the removal, pushes evt-a2 and fetches both
        // of b's ops.
        a.store.requestRejoin()
        val back = a.sync.runOnce()
        assertNull(back.removedAtMillis)
        assertEquals(1, back.pushed)
        assertNull(a.store.relayRemoval())
        assertEquals(emptyMap(), a.client.state()!!.removed)
        assertTrue(a.has("evt-b1") && a.has("evt-b2"))
        b.sync.runOnce()
        assertTrue(b.has("evt-a2"))
    }

    @Test
    fun `a rejoining device waits while a partner lane can only come back whole`() = runBlocking<Unit> {
        val (a, b) = pair().map { MailboxDevice(it, http) }
        b.edit("evt-b1")
        b.edit("evt-b2")
        b.sync.runOnce()
        // The removal is written straight into the store with a fixed time; the relay never
        // removed a.
        a.store.noteRelayRemoval(1_780_000_000_000)
        a.store.requestRejoin()
        // A copy of the relay state with every lane marked drained is passed to runOnce, so that
        // round acts on this state instead of a fresh read.
        val drained = a.client.state()!!.let { state -> state.copy(lanes = state.lanes.mapValues { it.value.copy(drained = 1) }) }

        // While the lanes read as drained, the removal time is kept, b's ops are not fetched, and
        // the relay lists a as rejoining.
        assertEquals(1_780_000_000_000, a.sync.runOnce(drained).removedAtMillis)
        assertNotNull(a.store.relayRemoval())
        assertTrue(!a.has("evt-b1"))
        assertTrue(a.engine.deviceId in a.client.state()!!.rejoining)

        // A plain round reads the real state, where the lanes are whole, and completes the rejoin.
        assertNull(a.sync.runOnce().removedAtMillis)
        assertNull(a.store.relayRemoval())
        assertTrue(a.has("evt-b1") && a.has("evt-b2"))
    }
}
