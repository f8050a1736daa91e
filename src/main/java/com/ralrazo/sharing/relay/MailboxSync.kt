package com.ralrazo.sharing.relay

import com.ralrazo.sharing.sync.LaneSummary
import com.ralrazo.sharing.sync.PeerAckLedger
import com.ralrazo.sharing.sync.SharingTrace
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.models.CheckpointLane
import com.ralrazo.sharing.sync.models.StateCheckpoint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.layeredencryption.envelope.LaneEnvelope

/**
 * Outcome of one mailbox round: what was pulled and pushed, and how much of what we hold the partners
 * have confirmed holding, taken from their cursors.
 */
data class MailboxRound(
    val fetched: Int,
    val pushed: Int,
    val partnerConfirmed: Int,
    val safeToEvict: Boolean,
    /** Generation of the relay's snapshot, when it has one. */
    val partnerGeneration: Int? = null,
    /** Lane marks of the relay's snapshot. */
    val partnerMarks: Map<String, Int> = emptyMap(),
    /** Set when the relay removed this device: the time of the removal. */
    val removedAtMillis: Long? = null,
)

class MailboxSync(
    private val engine: SyncEngine,
    private val client: RelayClient,
    private val ledger: PeerAckLedger,
    private val deviceId: String,
    /** The push token to register, or null when wake-ups are not wanted at all. */
    private val pushToken: () -> String? = { null },
    /** The token last registered with the relay. */
    private val registeredToken: () -> String? = { null },
    /** Remembers what the relay confirmed; an empty string once the token is withdrawn. */
    private val onTokenRegistered: (String) -> Unit = {},
    /** Our own membership log, or null when there is none. */
    private val ownLog: () -> ByteArray? = { null },
    /** Receives the membership log the relay holds. */
    private val onPeerLog: (ByteArray) -> Unit = {},
    /** Called for each partner device that posted a cursor. */
    private val onPeerSeen: (String) -> Unit = {},
    /** Whether an earlier ring failed and is still owed. */
    private val doorbellOwed: () -> Boolean = { false },
    /** Records whether the ring is still owed after this round. */
    private val onDoorbellOwed: (Boolean) -> Unit = {},
    /** The devices whose cursors count as readers of our lane. */
    private val members: () -> Set<String> = { emptySet() },
    /** Told the time at which the relay removed this device. */
    private val onRemoved: (Long) -> Unit = {},
    /** A removal an earlier round learned of, so a later round still honours it. */
    private val knownRemovedAt: () -> Long? = { null },
    /** Whether this device, once removed, should try to rejoin. */
    private val rejoinWanted: () -> Boolean = { false },
    /** Called once a rejoin has caught up. */
    private val onRejoined: () -> Unit = {},
) {
    // These are held per instance, so a new instance publishes and posts afresh on its first
    // round.
    private var lastPublishedLog: ByteArray? = null
    private var lastPostedCursor: Map<String, LaneSummary>? = null
    private var lastSeenMembershipHead: String? = null

    /**
     * Run one round, using a state snapshot already in hand when the caller has one.
     *
     * Without relay state the round falls back to [chattyRound].
     */
    suspend fun runOnce(prefetched: RelayState? = null): MailboxRound {
        // A failed state fetch falls back to the chatty round.
        val state = prefetched ?: try {
            // Any other failure of the state fetch falls back to the chatty round.
            client.state()
        } catch (e: CancellationException) {
            // A cancelled round stops here rather than running the chatty round.
            throw e
        } catch (e: Throwable) {
            null
        }
        return if (state != null) round(state) else chattyRound()
    }

    private suspend fun round(state: RelayState): MailboxRound {
        // Honour a removal from an earlier round even when the newly fetched state omits it.
        val tombstoneMillis = state.removed[deviceId] ?: knownRemovedAt()
        if (tombstoneMillis != null) {
            // A removed device that is not rejoining pushes, pulls and posts nothing.
            if (!rejoinWanted()) return removedRound(tombstoneMillis)
            // Stay out until every partner lane has been caught up on.
            if (!catchUpToRejoin(state)) {
                // Eviction is never reported safe while this device is still catching up.
                return MailboxRound(0, 0, 0, false, removedAtMillis = tombstoneMillis)
            }
            MailboxLog.d("Mailbox: caught up on everything the partners re-sent; syncing again")
            SharingTrace.session("rejoined", "caught up after being removed by the relay; syncing again")
            onRejoined()
        }
        val transport = MailboxTransport(client)
        // The one state fetch answers every question of the round.
        val laneMap = state.summaries()
        checkRelayIntegrity(laneMap)
        // Runs before the repair check, so a lane just re-sent whole is not rebuilt a second time
        // in the same round.
        val resent = resendForRejoiners(state)
        val marks = engine.highWaterMarks()
        // What we push is computed from the counts the relay holds.
        val toPush = engine.opsSince(laneMap.mapValues { it.value.count })
        val missing = lanesToPull(laneMap, marks)

        // Publish the membership log when the relay's head moved or our own log changed since we published it.
        val membershipChanged = if (state.membershipHead == lastSeenMembershipHead) {
            // With no own log this is false. A log that was never published compares unequal to
            // null, so it counts as changed.
            ownLog()?.contentEquals(lastPublishedLog) == false
        } else {
            true
        }
        // A token that is wanted also counts as changed when the relay has lost its entry for us,
        // even if our record matches. A withdrawn token is recorded as "" and matches none.
        val pushChanged = pushToken() != registeredToken()?.ifEmpty { null } || (pushToken() != null && deviceId !in state.push)
        // The cursor is due when it moved since it was last posted, or when the relay holds none for us.
        val cursorDue = cursorWorthPosting(engine.laneSummaries()) || deviceId !in state.cursors
        // A lane just re-sent whole already covers what a lagging reader misses.
        val repairLane = !resent && readerMissesOurDrainedOps(state)
        // Cursors are folded from the state fetched before this round's pull and push.
        val confirmed = foldCursors(state.postedCursors())
        val safe = ledger.covers(engine.highWaterMarks())
        val settled = !repairLane &&
            !pushChanged &&
            !membershipChanged &&
            missing.isEmpty() &&
            toPush.isEmpty() &&
            !cursorDue
        // A settled round posts, pushes, registers and rings nothing, so an owed ring waits for a
        // round with work to do.
        if (settled) {
            return MailboxRound(0, 0, confirmed, safe, state.snapshot?.generation, state.snapshot?.marks ?: emptyMap())
        }
        var fetched = 0
        if (missing.isNotEmpty()) {
            val ops = transport.fetchOpsSince(marks, missing)
            engine.ingest(ops)
            fetched = ops.size
            MailboxLog.d("Mailbox: pulled $fetched op(s) from the relay", "in")
        }
        if (repairLane) {
            // A reader misses ops the relay has drained from our lane: put the lane back whole, then send the rest.
            replaceOurLane(transport)
            // The rebuilt lane already carries every op of ours, so only partner ops are pushed on
            // top.
            pushOrRepair(transport, toPush.filter { it.lane != engine.lane })
        } else if (toPush.isNotEmpty()) {
            pushOrRepair(transport, toPush)
            MailboxLog.d("Mailbox: uploaded ${toPush.size} op(s)", "out")
        }

        if (membershipChanged) {
            exchangeMembership()
            // The head is recorded even if the exchange failed, so the log is not fetched again
            // until the head or our log changes.
            lastSeenMembershipHead = state.membershipHead
        }
        if (pushChanged) {
            val serverKnowsUs = deviceId in state.push
            registerForWakeUps(serverKnowsUs)
        }

        // After a pull the cursor may have moved even when it was not due before.
        if (cursorDue || fetched > 0) {
            val cursor = engine.laneSummaries()
            // Checked again because the cursor computed after a pull may equal the one already
            // posted.
            if (cursorWorthPosting(cursor) || deviceId !in state.cursors) {
                client.postCursor(deviceId, cursor)
                lastPostedCursor = cursor
            }
        }

        // Rung after the cursor is posted, so a woken partner finds both the ops and our cursor.
        ringIfPushed(toPush.size)
        // Safety is decided by what the partners have confirmed holding, never by what we pushed this round.
        return MailboxRound(
            fetched,
            toPush.size,
            confirmed,
            ledger.covers(engine.highWaterMarks()),
            state.snapshot?.generation,
            state.snapshot?.marks ?: emptyMap(),
        )
    }

    /**
     * The lanes on which the relay holds more than our marks, leaving out those whose summary
     * equals what we already hold.
     */
    private fun lanesToPull(
        relayLanes: Map<String, LaneSummary>,
        marks: Map<String, Int>,
    ): Map<String, LaneSummary> {
        val previous = engine.heldSummaries()
        return relayLanes
            .filter { (lane, summary) -> summary.count > (marks[lane] ?: 0) }
            .filter { (lane, summary) -> summary != previous[lane] }
    }

    /**
     * Whether a member reading our lane holds fewer of its ops than the relay has already drained,
     * so it can no longer fetch them.
     */
    private fun readerMissesOurDrainedOps(state: RelayState): Boolean {
        val drained = state.lanes[engine.lane]?.drained ?: return false
        // With nothing drained, every reader can still fetch the whole lane.
        if (drained == 0) return false
        val reading = members()
        return state.cursors.any { (device, summary) ->
            device != deviceId &&
                device in reading &&
                (summary[engine.lane]?.count ?: 0) < drained
        }
    }

    /** The relay removed this device: report it and do nothing else. */
    private fun removedRound(removedAtMillis: Long): MailboxRound {
        MailboxLog.w("Mailbox: the relay removed this device after 180 days without syncing; pair again to carry on")
        SharingTrace.session(
            "removed_by_relay",
            "the relay removed this device for not syncing, at $removedAtMillis",
        )
        onRemoved(removedAtMillis)
        return MailboxRound(0, 0, 0, false, removedAtMillis = removedAtMillis)
    }

    /**
     * A removed device catching up: asks the partners to re-send their lanes, pulls what the relay can
     * already serve, and says whether every partner lane is now held.
     */
    private suspend fun catchUpToRejoin(state: RelayState): Boolean {
        // Ask only while the relay does not list this device as rejoining.
        if (deviceId !in state.rejoining) {
            // A failed request is only logged. The next round asks again while the relay does not
            // list us as rejoining.
            runCatching { client.requestRejoin(deviceId) }
                .onSuccess { SharingTrace.session("rejoin_requested", "asked the partners to re-send their lanes") }
                .onFailure { MailboxLog.w("Mailbox: could not ask to rejoin: ${it.message}") }
        }
        val marks = engine.highWaterMarks()
        val partnerLanes = state.lanes.filterKeys { it != engine.lane }
        // Only lanes the relay has not drained past our marks can be read back.
        val readyLanes = partnerLanes.filter { (lane, relay) ->
            val held = marks[lane] ?: 0
            // A lane can be read back only when the relay has ops past our mark and has not
            // dropped any we lack. With 10 held, drained 8 and count 15 it is fetched from 10;
            // with drained 12 it waits for a whole re-send.
            relay.count > held && relay.drained <= held
        }
        for (lane in readyLanes.keys) {
            runCatching { engine.ingest(client.fetchSince(lane, marks[lane] ?: 0)) }
                .onFailure { MailboxLog.w("Mailbox: could not fetch $lane while catching up: ${it.message}") }
        }
        val after = engine.highWaterMarks()
        // A lane stays missing if it was not ready or its fetch failed. With no partner lanes at
        // all the catch-up counts as complete.
        val stillMissing = partnerLanes.filter { (lane, relay) -> (after[lane] ?: 0) < relay.count }.keys
        if (stillMissing.isNotEmpty()) {
            MailboxLog.d("Mailbox: removed by the relay, waiting for ${stillMissing.size} partner lane(s) to be re-sent")
        }
        return stillMissing.isEmpty()
    }

    /**
     * Another device asked to rejoin: when the relay has drained part of our lane, re-send it whole.
     * Returns whether it did.
     */
    private suspend fun resendForRejoiners(state: RelayState): Boolean {
        // Only another device's request matters.
        if (state.rejoining.keys.none { it != deviceId }) return false
        val ours = state.lanes[engine.lane] ?: return false
        // Nothing has been drained, so a rejoiner can still read all of it.
        if (ours.drained == 0) return false
        MailboxLog.d("Mailbox: a removed partner asked to rejoin; re-sending our lane whole")
        SharingTrace.session("rejoin_resend", "re-sending ${engine.lane} whole for a partner rejoining")
        replaceOurLane(MailboxTransport(client))
        return true
    }

    // Whether the partner lanes of the cursor differ from the last one posted; our own lane does not count.
    private fun cursorWorthPosting(summaries: Map<String, LaneSummary>): Boolean {
        val ours = engine.lane
        val meaningful = summaries.filterKeys { it != ours }
        // A null last post never equals a map, so the first cursor of this instance is always
        // worth posting. Our own lane is left out because its count moves with every push we make.
        val posted = lastPostedCursor?.filterKeys { it != ours }
        return meaningful != posted
    }

    /**
     * Ring the partner's doorbell after an upload, or when an earlier ring is still owed.
     *
     * A failed ring leaves the doorbell owed for a later round.
     */
    private suspend fun ringIfPushed(pushed: Int) {
        val owed = doorbellOwed()
        if (pushed == 0 && !owed) return
        val reason = if (pushed > 0) "after uploading $pushed op(s)" else "owed from an earlier round"
        // A ring once started is not cancelled, but cancellation is still passed on rather than logged as a failure.
        val outcome = withContext(NonCancellable) {
            try {
                client.ping(deviceId)
            } catch (error: Exception) {
                // A cancellation raised by the call itself is rethrown rather than recorded as a
                // failed ring.
                if (error is CancellationException) throw error
                MailboxLog.w("Mailbox: doorbell failed: ${error.message}", "out")
                SharingTrace.session("doorbell_failed", "the relay would not ring: ${error.message}")
                null
            }
        }
        when (outcome) {
            DoorbellOutcome.Unconfigured -> {
                MailboxLog.w(
                    "Mailbox: the relay has no push credentials, so the partner was not woken; it collects on its next round",
                    "out",
                )
                SharingTrace.session(
                    "doorbell_unconfigured",
                    "the relay has no push credentials; nobody was woken",
                )
            }
            null -> Unit
            is DoorbellOutcome.Rung -> {
                val detail = when {
                    outcome.delivered != null && outcome.registered != null ->
                        ", reaching ${outcome.delivered} of ${outcome.registered} registered device(s)"
                    else -> ""
                }
                MailboxLog.d("Mailbox: rang the doorbell $reason$detail", "out")
                SharingTrace.session("doorbell_rung", "rang the doorbell $reason$detail")
            }
        }
        // Only a failed ring stays owed. An unconfigured relay counts as answered, so it is not
        // retried.
        onDoorbellOwed(outcome == null)
    }

    /** A round without relay state in hand: every piece is asked of the relay separately. */
    private suspend fun chattyRound(): MailboxRound {
        val transport = MailboxTransport(client)
        val laneMap = client.laneSummaries()
        checkRelayIntegrity(laneMap)
        val before = engine.highWaterMarks()
        val fetched = transport.fetchOpsSince(before)
        engine.ingest(fetched)
        MailboxLog.d("Mailbox: pulled ${fetched.size} op(s) from the relay", "in")
        val marks = transport.fetchMarks()

        val toPush = engine.opsSince(marks)
        pushOrRepair(transport, toPush)
        MailboxLog.d("Mailbox: uploaded ${toPush.size} op(s)", "out")
        exchangeMembership()
        registerForWakeUps()
        // Post the cursor only when it moved since the last one posted.
        val cursor = engine.laneSummaries()
        // Unlike the state round, this compares the whole cursor, our own lane included.
        if (cursor != lastPostedCursor) {
            client.postCursor(deviceId, cursor)
            lastPostedCursor = cursor
        }

        // What the partners have acknowledged holding, from their cursors.
        val partnerConfirmed = foldPartnerCursors()

        val safe = ledger.covers(engine.highWaterMarks())
        if (!safe) MailboxLog.w("Mailbox: partner has not confirmed every local op yet", "out")
        ringIfPushed(toPush.size)

        return MailboxRound(fetched.size, toPush.size, partnerConfirmed, safe)
    }

    // Reads the membership log the relay holds and publishes ours when the relay does not have it yet.
    private suspend fun exchangeMembership() {
        val partner =
            runCatching { client.membership() }
                .onSuccess { if (it != null) onPeerLog(it) }
                .onFailure { MailboxLog.w("Mailbox: could not read membership: ${it.message}") }
                .getOrNull()
        val own = ownLog() ?: return
        // If the relay already holds exactly our log, it counts as published and is not sent
        // again.
        if (partner != null && own.contentEquals(partner)) lastPublishedLog = own
        if (own.contentEquals(lastPublishedLog)) return
        runCatching { client.putMembership(own) }
            .onSuccess { lastPublishedLog = own }
            .onFailure { MailboxLog.w("Mailbox: could not publish membership: ${it.message}") }
    }

    private suspend fun registerForWakeUps(relayKnowsUs: Boolean = true) {
        val token = pushToken()
        // Wake-ups have been turned off: withdraw the token from the relay.
        if (token == null) {
            // There is nothing to withdraw if nothing was registered, or it was already withdrawn.
            if (registeredToken().isNullOrEmpty()) return
            runCatching { client.deletePushToken(deviceId) }
                .onSuccess {
                    // The withdrawal is recorded only on success, so a failed delete is tried
                    // again in a later round.
                    onTokenRegistered("")
                    MailboxLog.d("Mailbox: wake-ups off, the relay has forgotten this device")
                }
                .onFailure { MailboxLog.w("Mailbox: could not withdraw the wake-up token: ${it.message}") }
            return
        }
        // Our own record is not enough: the relay must also still list this device.
        if (token == registeredToken() && relayKnowsUs) return
        runCatching { client.putPushToken(deviceId, token) }
            .onSuccess {
                onTokenRegistered(token)
                MailboxLog.d("Mailbox: registered this device for wake-ups")
            }
            .onFailure { MailboxLog.w("Mailbox: could not register for wake-ups: ${it.message}") }
    }

    private suspend fun pushOrRepair(transport: MailboxTransport, envelopes: List<LaneEnvelope>) {
        try {
            transport.push(envelopes)
        } catch (gap: RelayLaneGap) {
            // Only our own lane is ours to replace; a partner's broken copy is only reported.
            if (gap.lane != engine.lane) {
                MailboxLog.e("Mailbox: relay's copy of ${gap.lane} is broken, and it is not ours to replace")
                return
            }
            replaceOurLane(transport)
        }
    }

    /**
     * Verify the relay's lane records before deciding what to pull or post.
     *
     * The same count with a different head is a forked history, and the relay being ahead of us on our
     * own lane is impossible. Either is reported; only our own lane is replaced.
     */
    private suspend fun checkRelayIntegrity(relay: Map<String, LaneSummary>) {
        // Our own lane is read back first, so a relay that legitimately holds more of it (say,
        // after local data was lost) is caught up on. Only what is still ahead after that counts
        // as impossible.
        catchUpOnOurLane(relay)
        val mine = engine.laneSummaries()
        for ((lane, theirs) in relay) {
            val ours = mine[lane] ?: continue
            // For example, both sides report count 7 but the heads differ.
            val sameCountDifferentHistory = theirs.count == ours.count && theirs.head != ours.head
            val impossiblyAhead = lane == engine.lane && theirs.count > ours.count
            if (!sameCountDifferentHistory && !impossiblyAhead) continue
            MailboxLog.e(
                "Mailbox: relay's copy of $lane disagrees " +
                    "(ours ${ours.count}/${ours.head.take(8)}, " +
                    "relay ${theirs.count}/${theirs.head.take(8)})",
            )
            SharingTrace.session("divergence", "relay's copy of $lane diverged")
            if (lane == engine.lane) replaceOurLane(MailboxTransport(client))
        }
    }

    /**
     * Read back ops of our own lane that the relay holds beyond our mark. When we still hold nothing of
     * the lane and the relay has drained its front, the lane is seeded from the relay's summary.
     */
    private suspend fun catchUpOnOurLane(relay: Map<String, LaneSummary>) {
        val lane = engine.lane
        val relayRow = relay[lane] ?: return
        val localMark = engine.highWaterMarks()[lane] ?: 0
        if (relayRow.count <= localMark) return

        val fetched = runCatching { client.fetchSince(lane, localMark) }.onFailure {
            MailboxLog.w("Mailbox: could not read our own lane back: ${it.message}")
        }.getOrNull() ?: return
        engine.ingest(fetched)

        // The front counts as drained when the relay returned nothing despite holding more than
        // our mark, or when its first op lies above our mark. Seeding happens only if, after the
        // ingest, we still hold none of our own lane; the lane then starts at the relay's count
        // and head, so later pushes continue from there instead of from zero.
        val drainedFront = fetched.isEmpty() || fetched.minOf { it.seq } > localMark
        if ((engine.highWaterMarks()[lane] ?: 0) == 0 && drainedFront) {
            engine.seed(
                StateCheckpoint(
                    mapOf(lane to CheckpointLane(relayRow.count, relayRow.head)),
                    emptyList(),
                ),
            )
        }

        val newLocal = engine.highWaterMarks()[lane] ?: 0
        MailboxLog.d("Mailbox: caught up on our own lane from $localMark to $newLocal of the relay's ${relayRow.count}")
        SharingTrace.session("own_lane_caught_up", "our lane went from $localMark to $newLocal of ${relayRow.count}")
    }

    /**
     * Replace ONLY our own lane on the relay with every op of it we hold. Partner lanes are left unchanged.
     */
    private suspend fun replaceOurLane(transport: MailboxTransport) {
        // An empty map asks for every op held, which is then narrowed to our lane.
        val toPush = engine.opsSince(emptyMap())
            .filter { it.lane == engine.lane }
        MailboxLog.e("Mailbox: replacing the relay's copy of our lane with ${toPush.size} op(s)")
        runCatching {
            // The lane is cleared before the push so the relay's copy starts from nothing. A
            // failure at either step is only logged and reported.
            client.clearLane(engine.lane)
            transport.push(toPush)
        }.onSuccess {
            MailboxLog.e("Mailbox: replaced the relay's copy of ${engine.lane} with ${toPush.size} op(s)")
            SharingTrace.session("lane_repair", "replaced the relay's copy of ${engine.lane}")
        }.onFailure {
            MailboxLog.e("Mailbox: could not replace the relay's copy of ${engine.lane}: ${it.message}")
            SharingTrace.session("lane_repair_failed", "the relay would not let us replace ${engine.lane}: ${it.message}")
        }
    }

    private suspend fun foldPartnerCursors(): Int = foldCursors(client.cursors())

    /**
     * Record what each partner's cursor says it holds, and return the total the ledger reports as confirmed.
     * Our own cursor is skipped.
     */
    private fun foldCursors(cursors: Map<String, Map<String, LaneSummary>>): Int {
        var confirmed = 0
        for ((origin, cursor) in cursors) {
            // Our own cursor confirms nothing to ourselves.
            if (origin == deviceId) continue
            onPeerSeen(origin)
            // The counts reported by the ledger are summed over all partners.
            confirmed += ledger.record(cursor.mapValues { it.value.count })
        }
        if (confirmed > 0) MailboxLog.d("Mailbox: partner confirmed $confirmed op(s) it now holds", "out")
        return confirmed
    }
}
