package com.ralrazo.sharing.lan

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.layeredencryption.FrameChannel
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.PairingCode
import standin.server.StandInServer
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds

class LanSyncSessionTest {
    /**
     * Writes a record whose title is its id, with a fixed start date.
     */
    private fun SyncEngine.add(id: String) {
        edit(id, mapOf(SharedField.TITLE to SharedValue.Text(id), SharedField.START_DATE to SharedValue.Date("2026-07-01")))
    }

    /** A device's side of a session, with the membership read from and adopted into its store. */
    private fun session(store: SharedCalendarStore, engine: SyncEngine) = LanSyncSession(
        TestDevices.provider, store.deviceKeys(), engine,
        SyncMembership(
            activeMembers = { store.otherActiveMembers() },
            ownLogBytes = { store.membershipLog()!!.serialise() },
            adoptIfLonger = { store.adoptLongerMembershipLog(MembershipLog.deserialise(it)) },
        ),
    )

    /** Two connected ends of an in-memory frame channel. */
    private fun connected(): Pair<FrameChannel, FrameChannel> {
        // Unlimited capacity means send never suspends, so both sides can write before reading
        // without blocking each other.
        val there = Channel<ByteArray>(Channel.UNLIMITED)
        val back = Channel<ByteArray>(Channel.UNLIMITED)
        fun end(out: Channel<ByteArray>, into: Channel<ByteArray>) = object : FrameChannel {
            override suspend fun send(frame: ByteArray) = out.send(frame)
            override suspend fun receive(): ByteArray = into.receive()
            override fun close() {}
        }
        // The ends are crossed, so what one end sends, the other receives.
        return end(there, back) to end(back, there)
    }

    /** Runs the server side on one end and the client side on the other; the failures each side ended with. */
    private suspend fun failures(
        server: LanSyncSession,
        client: LanSyncSession,
    ): List<String?> = coroutineScope {
        val (x, y) = connected()
        // The server runs as a child coroutine so it can progress while the client suspends on
        // receive. Each side gives its exception message, or null if it finished normally.
        val served = async { runCatching { server.runAsServer(x) }.exceptionOrNull()?.message }
        val joined = runCatching { client.runAsClient(y) }.exceptionOrNull()?.message
        // The server's result is always first and the client's second.
        listOf(served.await(), joined)
    }

    @Test
    fun `two members sync directly over frames carried by the relay letterbox`() = runBlocking<Unit> {
        val server = StandInServer.start()
        val (a, b) = TestDevices.group(2, server.baseUrl)
        val code = "k7q2m-9xv4t-p3hwn-r8cde-6yjfb"
        // forCode returns null for codes it does not accept, and !! turns that into a failure.
        val rendezvous = LinkRendezvous.forCode(TestDevices.provider, code)!!
        // Each role gets its own letterbox on the same rendezvous.
        val boxes = List(2) { platformHandshakeIntermediary(server.baseUrl, rendezvous)!! }
        try {
            val ea = TestDevices.engine(a)
            val eb = TestDevices.engine(b)
            ea.add("evt-1")
            ea.add("evt-2")
            eb.add("evt-3")
            // Index 0 is the inviter end used by the server and index 1 the joiner end used by the
            // client. Both use the same canonical code.
            val channels = listOf(RelayFrameChannel.Role.INVITER, RelayFrameChannel.Role.JOINER).mapIndexed { i, role ->
                RelayFrameChannel(
                    TestDevices.provider, boxes[i], rendezvous, PairingCode.canonicalise(code)!!, role,
                    pollInterval = 20.milliseconds,
                )
            }
            val served = async { session(a, ea).runAsServer(channels[0]) }
            val joined = session(b, eb).runAsClient(channels[1])
            val serverSide = served.await()
            assertEquals(TestDevices.memberId(b), serverSide.peerMemberId)
            assertEquals(TestDevices.memberId(a), joined.peerMemberId)
            // A's lane is acknowledged at 2 (evt-1 and evt-2) and B's at 1 (evt-3).
            assertEquals(mapOf(ea.lane to 2, eb.lane to 1), serverSide.peerAckedMarks)
            assertEquals(ea.stateDigest(), eb.stateDigest())
            // B holds all 2 + 1 records.
            assertEquals(3, eb.getState().records().size)

            // A device of another calendar is not synced with, from either side.
            val stranger = TestDevices.group(1).single()
            // The stranger belongs to a separate one-device group, so both ends refuse with the
            // same message.
            assertEquals(
                List(2) { "Peer is not an active member of this calendar" },
                failures(session(a, ea), session(stranger, TestDevices.engine(stranger))),
            )
            // A's records are unchanged after the refused session.
            assertEquals(3, ea.getState().records().size)
        } finally {
            // Runs even when an assertion fails, so the letterboxes are closed and the server
            // stopped.
            boxes.forEach { it.close() }
            server.stop()
        }
    }

    @Test
    fun `a peer's diverged copy of a lane is replaced by the lane's author, and nobody syncs with itself`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val before = TestDevices.engine(a)
        before.add("old-1")
        val eb = TestDevices.engine(b)
        // B copies A's old-1 by ingesting every operation since empty marks.
        eb.ingest(before.opsSince(emptyMap()))
        // A lost its copy and wrote afresh: the same count on its lane, another history.
        val ea = TestDevices.engine(a)
        // A's new lane now holds one operation, the same count as B's copy, but with a different
        // history.
        ea.add("new-1")
        // Both nulls mean both sides finished without error.
        assertEquals(List(2) { null }, failures(session(a, ea), session(b, eb)))
        // B's copy of old-1 is gone, replaced by the author's new history.
        assertNull(eb.getState().record("old-1"))
        assertNotNull(eb.getState().record("new-1"))
        assertEquals(ea.stateDigest(), eb.stateDigest())

        // One store on both ends makes each side refuse.
        assertEquals(List(2) { "Refusing a session with ourselves" }, failures(session(a, ea), session(a, ea)))
    }
}
