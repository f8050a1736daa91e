package com.ralrazo.sharing.lan

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.SharingTrace
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameChannel
import org.layeredencryption.FrameWriter
import org.layeredencryption.HybridSignature
import org.layeredencryption.envelope.LaneEnvelope
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.toHexString

/**
 * What either device runs once a transport has produced a framed channel to
 * the other.
 *
 * 1. **HELLO** — both sides swap their device identity, a fresh nonce and
 *    their membership log. Peers only agree to sync with *active calendar
 *    members*.
 * 2. **AUTH** — nonce challenge-response: each side signs the transcript of
 *    both HELLOs with its signing key, proving it controls the id it
 *    advertised. Verification happens *before* the peer gets an op.
 * 3. **RECONCILE** — lane summaries out, then the envelopes the peer is
 *    missing. Afterwards both sides re-state their lane summaries plus their
 *    state digest; a diverged copy of a device's own lane is replaced by that
 *    device, and the digests are compared when no repair was needed.
 *
 * [runAsClient] and [runAsServer] differ only in who speaks first. The
 * channel is closed when the session ends, whether it succeeded or not.
 */
class LanSyncSession(
    private val provider: CryptoProvider,
    private val device: DeviceKeys,
    private val engine: SyncEngine,
    private val membership: SyncMembership,
) {
    /**
     * What a session learned about the peer: which member it proved itself
     * to be, and the per-lane op counts it reported after reconciling.
     */
    data class Result(
        val peerMemberId: String,
        val peerAckedMarks: Map<String, Int>,
    )

    suspend fun runAsClient(channel: FrameChannel): Result = run(channel, isClient = true)

    suspend fun runAsServer(channel: FrameChannel): Result = run(channel, isClient = false)

    private suspend fun run(channel: FrameChannel, isClient: Boolean): Result {
        val role = if (isClient) "client" else "server"
        SharingLog.d("Session($role): starting")
        try {
            val peer = authenticate(channel, isClient)

            // This lane name is derived from the authenticated signing key, so applyRepairs
            // accepts a replacement only for the lane the peer can prove it owns.
            val peerLane = "device-${DeviceIds.fromPublicKey(peer.signingPublicKey)}"
            val result = reconcile(channel, isClient, peerLane)
            val peerMemberId = peer.signingPublicKey.toHexString()
            SharingLog.d("Session($role): complete, peer acked ${result.peerAckedMarks.brief()}")
            // reconcile leaves peerMemberId blank; it is filled here with the hex of the
            // authenticated signing key, the same form the membership check uses.
            return result.copy(peerMemberId = peerMemberId)
        } finally {
            channel.close()
        }
    }

    /**
     * Swaps HELLOs, checks the peer's identity and membership, then runs a
     * signed challenge-response over the transcript of both HELLOs.
     * Returns the peer's authenticated identity.
     */
    private suspend fun authenticate(
        channel: FrameChannel,
        isClient: Boolean,
    ): DeviceIdentity {
        val ownHello =
            LanWire.SyncHello(
                identity = device.identity,
                nonce = provider.randomBytes(NONCE_SIZE),
                membershipLog = membership.ownLogBytes(),
            )
        val clientHello: LanWire.SyncHello
        val serverHello: LanWire.SyncHello
        val peerHello: LanWire.SyncHello
        // The client sends its HELLO first; the server answers with its own.
        if (isClient) {
            channel.send(LanWire.encode(ownHello))
            peerHello = LanWire.decodeSyncHello(channel.receive())
            clientHello = ownHello
            serverHello = peerHello
        } else {
            peerHello = LanWire.decodeSyncHello(channel.receive())
            channel.send(LanWire.encode(ownHello))
            clientHello = peerHello
            serverHello = ownHello
        }
        // The peer's membership log is adopted before its identity is checked, so a peer admitted
        // in a longer log than ours can pass the active-member test below.
        membership.adoptIfLonger(peerHello.membershipLog)
        checkPeerIdentity(peerHello.identity)

        val transcript = transcript(clientHello, serverHello)
        val ownRole = if (isClient) ROLE_CLIENT else ROLE_SERVER
        val peerRole = if (isClient) ROLE_SERVER else ROLE_CLIENT

        // Role-distinct signed messages: neither side's proof can be replayed
        // as the other's.
        val peerAuth: ByteArray
        // The client sends its proof before reading the peer's and the server does the reverse.
        // Each send pairs with the other side's receive, so neither side waits on the other.
        if (isClient) {
            channel.send(LanWire.encodeSyncAuth(HybridSignature.sign(provider, device.signingPrivateKey, transcript + ownRole)))
            peerAuth = LanWire.decodeSyncAuth(channel.receive())
        } else {
            peerAuth = LanWire.decodeSyncAuth(channel.receive())
            channel.send(LanWire.encodeSyncAuth(HybridSignature.sign(provider, device.signingPrivateKey, transcript + ownRole)))
        }
        // A failed check throws before reconcile starts, so an unauthenticated peer never receives
        // summaries or ops, and the finally in run closes the channel.
        if (!HybridSignature.verify(provider, peerHello.identity.signingPublicKey, transcript + peerRole, peerAuth)) {
            throw SyncException("Peer failed the signed challenge")
        }
        SharingLog.d("Session: peer authenticated as an active member")
        return peerHello.identity
    }

    /** A peer outside the active membership is never synced with. */
    private fun checkPeerIdentity(peer: DeviceIdentity) {
        // The binding is verified before the key is trusted for the membership lookup.
        if (!peer.verifyBinding(provider)) {
            throw SyncException("Peer device-identity binding is invalid")
        }
        // Our own key may well be an active member, so without this check a device could sync with
        // itself.
        if (peer.signingPublicKey.contentEquals(device.identity.signingPublicKey)) {
            throw SyncException("Refusing a session with ourselves")
        }
        if (peer.signingPublicKey.toHexString() !in membership.activeMembers()) {
            throw SyncException("Peer is not an active member of this calendar")
        }
    }

    /**
     * Client fields always come before server fields, whichever side builds it, so both sides sign
     * and verify identical bytes. The calendar id ties a proof to this calendar, and the two fresh
     * nonces tie it to this session.
     */
    private fun transcript(client: LanWire.SyncHello, server: LanWire.SyncHello): ByteArray =
        FrameWriter()
            .putBytes(AUTH_LABEL)
            .putBytes(engine.store.calendarId.encodeToByteArray())
            .putBytes(client.identity.serialise())
            .putBytes(client.nonce)
            .putBytes(server.identity.serialise())
            .putBytes(server.nonce)
            .toByteArray()

    private suspend fun reconcile(
        channel: FrameChannel,
        isClient: Boolean,
        peerLane: String,
    ): Result {
        val role = if (isClient) "client" else "server"
        // First exchange lane summaries; each side then sends the
        // envelopes the peer is missing.
        val peerPre =
            if (isClient) {
                // No digest is sent with these summaries; it is only compared after both sides
                // have ingested.
                channel.send(LanWire.encodeSummaries(engine.laneSummaries(), ""))
                LanWire.decodeSummaries(channel.receive()).first
            } else {
                val summaries = LanWire.decodeSummaries(channel.receive()).first
                channel.send(LanWire.encodeSummaries(engine.laneSummaries(), ""))
                summaries
            }
        SharingLog.d("Session($role): our marks ${engine.highWaterMarks().brief()}, theirs ${peerPre.mapValues { it.value.count }.brief()}")
        // The client pulls before pushing and the server pushes before pulling. If both did the
        // same, both would block in receive.
        if (isClient) {
            val received = LanWire.decodeOps(channel.receive())
            engine.ingest(received)
            SharingLog.d("Session(client): pulled ${received.size} op(s)", SharingLog.IN)
            // The peer's pre-ingest counts decide what it is missing, for example our count of 8
            // against its reported 5 for a lane.
            val ours = engine.opsSince(peerPre.mapValues { it.value.count })
            channel.send(LanWire.encodeOps(ours))
            SharingLog.d("Session(client): pushed ${ours.size} op(s)", SharingLog.OUT)
        } else {
            val ours = engine.opsSince(peerPre.mapValues { it.value.count })
            channel.send(LanWire.encodeOps(ours))
            SharingLog.d("Session(server): pushed ${ours.size} op(s)", SharingLog.OUT)
            val received = LanWire.decodeOps(channel.receive())
            engine.ingest(received)
            SharingLog.d("Session(server): pulled ${received.size} op(s)", SharingLog.IN)
        }

        // Re-state our lanes *after* ingesting, together with the resulting
        // state digest, and swap them with the peer's view of the same lanes.
        val postSummaries = engine.laneSummaries()
        val ourDigest = engine.stateDigest()
        val (peerPost, peerDigest) =
            if (isClient) {
                channel.send(LanWire.encodeSummaries(postSummaries, ourDigest))
                LanWire.decodeSummaries(channel.receive())
            } else {
                val remote = LanWire.decodeSummaries(channel.receive())
                channel.send(LanWire.encodeSummaries(postSummaries, ourDigest))
                remote
            }

        // We are the author of our own lane: a head mismatch at equal counts
        // means the peer's copy of it diverged, so we send the full lane to
        // replace that copy.
        val ownPosted = postSummaries[engine.lane]
        val ownPostedByPeer = peerPost[engine.lane]
        // Equal counts with different heads is the only case treated as divergence; a shorter peer
        // copy is left to catch up in a later session.
        val diverged =
            ownPosted != null && ownPostedByPeer != null &&
                ownPosted.count == ownPostedByPeer.count &&
                ownPosted.head != ownPostedByPeer.head
        if (!diverged && ownPosted != null && ownPostedByPeer != null &&
            ownPosted.count != ownPostedByPeer.count
        ) {
            // Differing counts are not treated as divergence.
            SharingLog.w("Session($role): peer holds ${ownPostedByPeer.count} of our lane's ${ownPosted.count} op(s); leaving it to catch up")
        }
        val ourRepairs: Map<String, List<LaneEnvelope>> =
            if (diverged) {
                SharingLog.e("Session($role): peer's copy of our lane diverged (ours ${ownPosted.count}/${ownPosted.head.take(8)}, theirs ${ownPostedByPeer.count}/${ownPostedByPeer.head.take(8)}); sending full lane replace")
                SharingTrace.session("divergence", "peer's copy of ${engine.lane} diverged; replacing")
                // An empty mark map asks for every op held, which is then narrowed to our own lane
                // so the whole lane is resent.
                mapOf(engine.lane to engine.opsSince(emptyMap()).filter { it.lane == engine.lane })
            } else {
                emptyMap()
            }

        // Lane repairs are exchanged last, after both sides have ingested
        // each other's ops; each side only serves its own lane.
        val peerRepairs =
            if (isClient) {
                channel.send(LanWire.encodeRepairs(ourRepairs))
                LanWire.decodeRepairs(channel.receive())
            } else {
                val received = LanWire.decodeRepairs(channel.receive())
                channel.send(LanWire.encodeRepairs(ourRepairs))
                received
            }
        applyRepairs(peerRepairs, peerLane, role)

        // ourDigest was taken before any repair was applied, so it is compared only when neither
        // side sent a repair.
        if (ourRepairs.isEmpty() && peerRepairs.isEmpty()) {
            // No lane needed repair, so the state digests are expected to
            // agree; a mismatch is reported.
            if (peerDigest == ourDigest) {
                SharingTrace.session("integrity_ok", "lanes and state digest agree ($ourDigest -> ${ourDigest.take(8)})")
            } else {
                SharingLog.e("Session($role): state digest mismatch with matching lanes (ours ${ourDigest.take(8)}, theirs ${peerDigest.take(8)})")
                SharingTrace.session("state_mismatch", "ours ${ourDigest.take(8)}, theirs ${peerDigest.take(8)}")
            }
        }

        // The peer's member id is filled in by the caller.
        return Result(
            peerMemberId = "",
            peerAckedMarks = peerPost.mapValues { it.value.count },
        )
    }

    /**
     * Honour only repairs for the lane the *peer* owns, replacing our copy
     * of that lane.
     */
    private fun applyRepairs(
        repairs: Map<String, List<LaneEnvelope>>,
        peerLane: String,
        role: String,
    ) {
        for ((laneId, ops) in repairs) {
            if (laneId != peerLane) {
                throw SyncException("Peer tried to replace lane $laneId, but may only replace its own ($peerLane)")
            }
            SharingLog.e("Session($role): our copy of $laneId diverged; applying full lane replace (${ops.size} op(s))")
            SharingTrace.session("lane_repair", "replaced $laneId with ${ops.size} op(s) from its author")
            engine.replaceLane(laneId, ops)
        }
    }

    private companion object {
        val AUTH_LABEL = "calendite/v1/lan-auth".encodeToByteArray()
        val ROLE_CLIENT = "client".encodeToByteArray()
        val ROLE_SERVER = "server".encodeToByteArray()
        /**
         * Size in bytes of each side's fresh HELLO nonce.
         */
        const val NONCE_SIZE = 32
    }

    /**
     * Keeps only the last four characters of each lane id. For example, a lane ending "9f3c" with
     * 12 ops prints as {9f3c:12}, and an empty map prints as {}.
     */
    private fun Map<String, Int>.brief(): String =
        if (isEmpty()) "{}" else entries.joinToString(",", "{", "}") { "${it.key.takeLast(4)}:${it.value}" }
}
