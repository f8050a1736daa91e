/*
 * Runs RelayDepartures, which tells a relay that a device has left a slot or that the slot should
 * be dissolved, and keeps departures still owed in a sealed secret store. A clientFor function
 * builds an HttpRelayClient for each base URL and slot, and the first test records every base URL
 * it is asked for, to show when a relay is actually called. Going by the assertions, drain returns
 * how many departures are still pending. The second test moves a now lambda by hand to check the
 * due time and the give-up clock.
 */
package com.ralrazo.sharing.relay

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedSecretStore
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import standin.server.StandInServer
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class RelayDeparturesTest {
    private val servers = mutableListOf<StandInServer>()
    private val http = sharingHttpClient()

    /**
     * Each server is registered so that stop shuts it after the test.
     */
    private fun server() = StandInServer.start().also { servers += it }

    /**
     * A fresh in-memory sealed store under a random 32-byte key, so every call starts with an
     * empty queue.
     */
    private fun secrets() = SealedSecretStore(
        SealedStore(TestDevices.provider, TestDevices.provider.randomBytes(32), InMemoryKeyValueStorage(), "secrets"),
    )

    @AfterEach
    fun stop() {
        servers.forEach { it.stop() }
        http.close()
    }

    @Test
    fun `a device leaves the relay, and the last one to move off dissolves the slot`() = runBlocking<Unit> {
        val first = server()
        val second = server()
        val (a, b) = TestDevices.group(2, first.baseUrl)
        val slot = RelaySlot.idFor(TestDevices.provider, a.masterKey()!!)
        val relay = HttpRelayClient(http, first.baseUrl, slot)
        // Each device writes one op and runs one round, so the relay holds a lane and a cursor for
        // both before anyone leaves.
        val (idA, idB) = listOf(a, b).map { store ->
            val engine = TestDevices.engine(store)
            engine.edit("evt-${engine.deviceId}", mapOf(SharedField.TITLE to SharedValue.Text("Hello")))
            val client = HttpRelayClient(http, first.baseUrl, slot, engine.deviceId)
            MailboxSync(engine, client, store.peerAckLedger(engine.lane), engine.deviceId).runOnce()
            engine.deviceId
        }
        val called = mutableListOf<String>()
        val clientFor = { base: String, at: String -> HttpRelayClient(http, base, at).also { called += base } }

        val leaving = RelayDepartures(secrets(), clientFor)
        // leave runs the given block, here clearing a's pairing, and queues the departure;
        // draining it then leaves only b's lane and cursor on the relay.
        leaving.leave(listOf(RelayDeparture(first.baseUrl, slot, idA, dissolve = false))) { a.clearPairing() }
        assertFalse(a.isPaired())
        assertEquals(1, leaving.pending().size)
        assertEquals(0, leaving.drain())
        val left = assertNotNull(relay.state())
        assertEquals(setOf("device-$idB"), left.lanes.keys)
        assertEquals(setOf(idB), left.cursors.keys)

        // Moved away and back before the departure was paid: the slot is still in use, the relay is not called.
        val moving = RelayDepartures(secrets(), clientFor, stillInUse = { it.baseUrl == b.relayBaseUrl })
        val owed = listOf(RelayDeparture(first.baseUrl, slot, idB, dissolve = true))
        moving.moveOff(owed) { b.relayBaseUrl = second.baseUrl }
        b.relayBaseUrl = first.baseUrl
        assertEquals(0, moving.drain())
        assertEquals(listOf(first.baseUrl), called)
        assertNotNull(relay.state())

        // This time b stays on the second server, so drain calls the first relay once more and the
        // dissolve deletes the slot, leaving no state to read.
        moving.moveOff(owed) { b.relayBaseUrl = second.baseUrl }
        assertEquals(0, moving.drain())
        assertEquals(listOf(first.baseUrl, first.baseUrl), called)
        assertNull(relay.state())
    }

    @Test
    fun `a refused departure is kept and retried, and given up thirty days after it came due`() = runBlocking<Unit> {
        // The server is stopped at once, so every call to its URL is refused.
        val gone = server().also { it.stop() }
        var now = 1_000L
        val departures = RelayDepartures(secrets(), { base, slot -> HttpRelayClient(http, base, slot) }, now = { now })
        val refused = RelayDeparture(gone.baseUrl, "ab".repeat(32), "0011223344556677", dissolve = false)
        // Same slot, another device, and not due before 50_000.
        val notYetDue = refused.copy(deviceId = "8899aabbccddeeff", notBeforeMillis = 50_000)
        departures.enqueue(listOf(refused, notYetDue))
        // Both stay pending: the first is refused and the second is not yet due.
        assertEquals(2, departures.drain())
        // Queued again later: the entry keeps its first time, and with it its give-up clock.
        now = 40_000
        departures.enqueue(listOf(refused))
        // The re-queue at 40_000 kept the first time of 1_000, so the give-up limit is reached
        // here; notYetDue came due at 50_000 and so is still kept.
        now = 1_000 + RelayDepartures.GIVE_UP_AFTER_MILLIS
        assertEquals(1, departures.drain())
        assertEquals(listOf(notYetDue.deviceId), departures.pending().map { it.deviceId })
    }
}
