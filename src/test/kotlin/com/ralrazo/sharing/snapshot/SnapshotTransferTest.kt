/*
 * Checks that a co-device can start from a sealed snapshot posted to the relay instead of
 * replaying every op, and that a device compacts its stored ops only against a checkpoint that
 * matches them. In the first test, SnapshotTransfer.leave posts an encoded CoDeviceSnapshot under
 * a generation, open reads it back only for the generation the relay holds, and seed loads the
 * checkpoint into a new engine. After that, ordinary MailboxSync rounds carry only newer ops. The
 * second test drives compactAgainst on an InMemoryLaneStore and then restores the state from the
 * kept snapshot alone.
 */
package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.MailboxSync
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import standin.server.StandInServer
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SnapshotTransferTest {
    private fun SyncEngine.add(id: String) {
        edit(id, mapOf(SharedField.TITLE to SharedValue.Text(id), SharedField.START_DATE to SharedValue.Date("2026-07-01")))
    }

    @Test
    fun `a new co-device starts from the relay's snapshot and syncs only what came after`() = runBlocking<Unit> {
        // The server and the HTTP client are closed in the finally block even when an assertion
        // fails.
        val server = StandInServer.start()
        val http = sharingHttpClient()
        try {
            val (a, n) = TestDevices.group(2, server.baseUrl)
            val slot = RelaySlot.idFor(TestDevices.provider, a.masterKey()!!)
            fun client(engine: SyncEngine) = HttpRelayClient(http, server.baseUrl, slot, engine.deviceId)
            fun sync(store: SharedCalendarStore, engine: SyncEngine) =
                MailboxSync(engine, client(engine), store.peerAckLedger(engine.lane), engine.deviceId)
            fun transfer(store: SharedCalendarStore, engine: SyncEngine) =
                SnapshotTransfer(client(engine), TestDevices.provider, store.calendarKeys()!!, store.calendarId!!)

            val ea = TestDevices.engine(a)
            ea.add("evt-1")
            ea.add("evt-2")
            // The round pushes evt-1 and evt-2, and its partnerGeneration is passed on as the
            // generation the leaver has seen.
            val round = sync(a, ea).runOnce()
            val leaving = transfer(a, ea)
            val plaintext = CoDeviceSnapshotCodec.encode(CoDeviceSnapshot(checkpoint = ea.checkpoint(), region = "FR"))
            // The first snapshot is stored as generation 1; the second call names 1 as seen and
            // stores generation 2.
            assertEquals(1, leaving.leave(plaintext, ea.highWaterMarks(), round.partnerGeneration, 2))
            ea.add("evt-3")
            sync(a, ea).runOnce()
            assertEquals(2, leaving.leave(CoDeviceSnapshotCodec.encode(CoDeviceSnapshot(checkpoint = ea.checkpoint())), ea.highWaterMarks(), 1, 3))
            // A leaver that missed the newer generation is refused.
            assertNull(leaving.leave(plaintext, ea.highWaterMarks(), null, 2))

            val en = TestDevices.engine(n)
            val joining = transfer(n, en)
            val generation = assertNotNull(HttpRelayClient(http, server.baseUrl, slot).state()?.snapshot?.generation)
            assertEquals(2, generation)
            // Asking for generation 1 gives null, since the relay now holds generation 2.
            assertNull(joining.open(1))
            // Seeding from the decoded checkpoint alone gives the same digest as a, with no sync
            // round run.
            en.seed(CoDeviceSnapshotCodec.decode(assertNotNull(joining.open(generation))).checkpoint)
            assertEquals(ea.stateDigest(), en.stateDigest())

            ea.add("evt-4")
            sync(a, ea).runOnce()
            // The round after seeding fetches only evt-4, one op, because the seeded engine
            // already covers the rest.
            assertEquals(1, sync(n, en).runOnce().fetched)
            assertEquals(ea.stateDigest(), en.stateDigest())
        } finally {
            http.close()
            server.stop()
        }
    }

    @Test
    fun `compaction drops only partner ops the kept snapshot covers, and the state survives a restart`() {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        // b keeps its lanes in an InMemoryLaneStore so the test can read high-water marks and lane
        // bases directly.
        val lanes = InMemoryLaneStore(b.calendarId!!)
        val eb = b.syncEngine(lanes)!!
        repeat(6) { ea.add("evt-$it") }
        eb.add("own-1")
        eb.add("own-2")
        // Marks given as an empty map ask for all of a's ops, so b ingests all six.
        eb.ingest(ea.opsSince(emptyMap()))
        // The keeper seals the checkpoint in an in-memory store under a random key, and kept
        // returns it decoded.
        val keeper = SealedSnapshotKeeper(
            SealedStore(TestDevices.provider, TestDevices.provider.randomBytes(32), InMemoryKeyValueStorage(), "snapshot"),
        )
        keeper.keep(KeptSnapshot(1, CoDeviceSnapshotCodec.encode(CoDeviceSnapshot(checkpoint = eb.checkpoint()))))
        val kept = CoDeviceSnapshotCodec.decode(keeper.kept()!!.plaintext).checkpoint
        ea.add("evt-6")
        // b then ingests only a's seventh op, the one after its marks.
        eb.ingest(ea.opsSince(eb.highWaterMarks()))

        // A checkpoint whose head disagrees with the store is not compacted against.
        val otherHead = kept.copy(lanes = kept.lanes.mapValues { it.value.copy(head = "00".repeat(32)) })
        assertEquals(emptyMap(), eb.compactAgainst(otherHead, keep = 1, minimum = 1))
        // The newest [keep] ops stay, and fewer than [minimum] dropped is not worth it.
        assertEquals(emptyMap(), eb.compactAgainst(kept, keep = 2, minimum = 6))
        // a's lane holds 7 ops and the checkpoint covers the first 6; keeping the newest 2 leaves
        // 5 to drop. That meets a minimum of 1 but not 6, and b's own lane is never dropped.
        assertEquals(mapOf(ea.lane to 5), eb.compactAgainst(kept, keep = 2, minimum = 1))
        // Compaction leaves the marks at 7 and 2, and a base is recorded only for a's lane.
        assertEquals(mapOf(ea.lane to 7, eb.lane to 2), lanes.highWaterMarks())
        assertEquals(setOf(ea.lane), lanes.laneBases.keys)

        // A new engine on the compacted lanes, seeded from the kept snapshot, reaches the same
        // state as eb.
        val restarted = b.syncEngine(lanes)!!
        restarted.seed(CoDeviceSnapshotCodec.decode(keeper.kept()!!.plaintext).checkpoint)
        assertEquals(eb.stateDigest(), restarted.stateDigest())
    }
}
