package com.ralrazo.sharing.sync

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.sync.models.CheckpointLane
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedStamp
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.sharing.sync.models.StateCheckpoint
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.envelope.FreshnessStore
import org.layeredencryption.envelope.InMemoryFreshnessStore
import org.layeredencryption.envelope.LaneEnvelope
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.toHexString
import kotlin.math.min

/**
 * Keeps one calendar's shared state in sync: appends this device's changes
 * to its own lane, opens and merges the other devices' lanes, and folds
 * everything into the state [getState] returns.
 */
class SyncEngine(
    private val provider: CryptoProvider,
    @Volatile private var keys: EpochKeys,
    val deviceId: String,
    val store: LaneStore,
    /** Rejects replayed and out-of-order envelopes. */
    private val freshness: FreshnessStore = InMemoryFreshnessStore(),
    /** The calendar's own keys, when it shares under them rather than one shared key. */
    calendarKeys: CalendarKeyring? = null,
    /** This device's own keys, to open event seals and calendar keys granted to it. */
    private val self: DeviceKeys? = null,
    /** Resolves the identity of a member id, to address a seal to it. */
    private val identityOf: (memberId: String) -> DeviceIdentity? = { null },
    /** Called with the keyring whenever it changes. */
    private val onKeyringChanged: (CalendarKeyring) -> Unit = {},
    /** How many ops a lane may hold while this device cannot check them. */
    private val uncheckedLaneLimit: Int = MAX_UNCHECKED_PER_LANE,
) {
    constructor(
        provider: CryptoProvider,
        keys: EpochKeys,
        deviceId: String,
        calendarId: String,
        calendarKeys: CalendarKeyring? = null,
        self: DeviceKeys? = null,
    ) : this(
        provider,
        keys,
        deviceId,
        InMemoryLaneStore(calendarId),
        calendarKeys = calendarKeys,
        self = self,
    )

    // Only non-null assignments notify. The constructor's initial value bypasses the setter, so it
    // does not notify.
    @Volatile
    private var keyring: CalendarKeyring? = calendarKeys
        set(value) {
            field = value
            if (value != null) onKeyringChanged(value)
        }

    private val lock = SyncLock()

    private val digestJson = Json.Default

    /** The keys this group currently shares under, or null if it shares under one key. */
    val calendarKeyring: CalendarKeyring? get() = keyring

    /**
     * Grants [recipientId] this device's calendar key for each of [epochs],
     * or for the current epoch when null. Epochs this device holds no key
     * for are skipped.
     */
    fun grantCalendar(
        recipientId: String,
        recipient: DeviceIdentity,
        epochs: List<Int>? = null,
    ) {
        val ring = keyring
            ?: error("This group does not share under calendar keys")
        // A null epochs list grants only the current epoch.
        for (epoch in epochs ?: listOf(ring.own.current)) {
            val key = ring.own.get(epoch) ?: continue
            appendOp(seal = null) { stamp ->
                SyncOp(
                    seriesId = CalendarGrants.recordId(deviceId, recipientId, epoch),
                    stamp = stamp,
                    fields = CalendarGrants.fields(provider, recipient, key),
                )
            }
        }
    }

    /**
     * Adopts [ring] when this engine holds no calendar keys yet. A keyring
     * already held is kept.
     */
    fun adoptCalendarKeys(ring: CalendarKeyring) = lock.withLock {
        // An existing keyring is kept. The rebuild opens calendar-sealed changes the new ring
        // covers.
        if (this.keyring == null) {
            this.keyring = ring
            rebuildState()
        }
    }

    /** Rotates this device's own calendar key to a fresh random one. */
    fun rotateCalendarKey() = lock.withLock {
        val ring = keyring ?: error("This group does not share under calendar keys")
        // A fresh 32-byte key; the setter notifies onKeyringChanged.
        keyring = ring.withOwnRotated(provider.randomBytes(CALENDAR_KEY_BYTES))
    }

    /**
     * Adopts [newer] (a freshly rotated set) if it succeeds the current one.
     * New ops seal under the newer current key.
     */
    fun adoptKeys(newer: EpochKeys) {
        // Only a strictly newer current epoch is taken; equal or older sets are ignored.
        lock.withLock { if (newer.current > keys.current) keys = newer }
    }

    /** The calendar this engine keeps, named by the [store] it holds. */
    private val calendarId: String get() = store.calendarId

    private var mergedState: SyncState = SyncState.empty()

    /** Lanes whose ops this device has checked; only these are counted and handed out. */
    private val checkedLanes = mutableSetOf<String>()

    /** The state seeded from checkpoints, which every rebuild starts from. */
    private var seededState: SyncState = SyncState.empty()

    /** Readers of this device's own event-sealed changes, by series; null until built. */
    private var ownSealIndex: MutableMap<String, OwnSeal>? = null

    /** The current key epoch (sealing key); newer epochs may exist for opening. */
    val epoch: Int get() = keys.current

    /** The materialised shared calendar state, converged across devices. */
    fun getState(): SyncState = lock.withLock { mergedState }

    /** This device's own lane. */
    val lane: String get() = "device-$deviceId"

    /** Count and chain head of every checked lane. */
    fun laneSummaries(): Map<String, LaneSummary> = lock.withLock {
        checkedMarks().mapValues { (lane, count) -> summaryOf(lane, count) }
    }

    /** Count and chain head of every lane the store holds, checked or not. */
    fun heldSummaries(): Map<String, LaneSummary> = lock.withLock {
        store.highWaterMarks().mapValues { (lane, count) -> summaryOf(lane, count) }
    }

    // A lane with no chain head reports an empty head.
    private fun summaryOf(lane: String, count: Int): LaneSummary =
        LaneSummary(count, chainHeads[lane]?.toHexString() ?: "")

    private fun checkedMarks(): Map<String, Int> =
        store.highWaterMarks().filterKeys { it in checkedLanes }

    /** A hash over a canonical text form of the merged state. */
    fun stateDigest(): String = lock.withLock {
        val canonical = StringBuilder()
        // Records and fields are sorted, so the digest does not depend on map order.
        mergedState.allRecords().sortedBy { it.seriesId }.forEach { record ->
            canonical.append(record.seriesId).append('\n')
            record.fields.entries.sortedBy { it.key.name }.forEach { (field, stamped) ->
                canonical.append(field.name).append('=')
                    .append(
                        stamped.value?.let { digestJson.encodeToString(SharedValue.serializer(), it) }
                            ?: "null",
                    )
                    .append('@').append(stamped.stamp.counter).append(':')
                    .append(stamped.stamp.deviceId).append('\n')
            }
            // Stamps and tombstones are part of the text, so equal values under different stamps
            // digest differently.
            record.tombstone?.let {
                canonical.append("tombstone@").append(it.counter).append(':').append(it.deviceId)
                    .append('\n')
            }
        }
        provider.sha256(canonical.toString().encodeToByteArray()).toHexString()
    }

    /** Replaces everything held for [laneId] with [envelopes]. */
    fun replaceLane(laneId: String, envelopes: List<LaneEnvelope>) {
        lock.withLock {
            store.truncate(laneId)
            // Envelopes are appended in seq order whatever order they arrive in.
            envelopes.sortedBy { it.seq }.forEach { store.append(it) }
            rebuildState()
            rebuildChains()
        }
    }

    /** The merged state and the count and chain head of every checked lane. */
    fun checkpoint(): StateCheckpoint = lock.withLock {
        StateCheckpoint(
            checkedMarks().mapValues { (lane, count) ->
                CheckpointLane(count, chainHeads[lane]?.toHexString() ?: "")
            },
            mergedState.toCheckpointRecords(),
        )
    }

    /**
     * Seeds the engine with a [checkpoint]'s state, ahead of any ops
     * reconcile then folds in. A lane the store holds nothing of starts at
     * the checkpoint's mark for it.
     */
    fun seed(checkpoint: StateCheckpoint) {
        lock.withLock {
            for ((laneId, mark) in checkpoint.lanes) {
                // Zero marks carry nothing to start from.
                if (mark.count == 0) continue
                // A lane that already holds ops keeps them and is not restarted at the mark.
                if (store.nextSeq(laneId) != 0) continue
                store.startAt(laneId, LaneBase(mark.count, mark.head))
            }
            seededState = seededState.mergedWith(
                SyncState.fromCheckpoint(checkpoint.records),
            )
            // Merging keeps changes already applied alongside the seeded records.
            mergedState = mergedState.mergedWith(seededState)
            // Lanes started at a base now count as checked.
            rebuildChains()
        }
        SharingLog.d(
            "Engine: seeded ${checkpoint.records.size} record(s) across " +
                "${checkpoint.lanes.size} lane(s) from a checkpoint",
            data = SharingLog.IN,
        )
    }

    /**
     * Compacts the store against [covering]: for every lane the checkpoint
     * covers, the ops below its mark are deleted and replaced by a recorded
     * base, as long as the [keep] most recent ops of that lane survive and
     * what it drops is at least [minimum] ops.
     *
     * Returns the counts the lanes were compacted to. Compaction never
     * touches the device's own lane, nor a lane the checkpoint does not
     * cover, and a lane whose chain at the mark differs from the
     * checkpoint's head is skipped.
     */
    fun compactAgainst(
        covering: StateCheckpoint,
        keep: Int = COMPACT_KEEP,
        minimum: Int = COMPACT_MINIMUM,
    ): Map<String, Int> {
        // This is checked outside the lock, and a store that cannot compact returns an empty map.
        if (!store.canCompact) return emptyMap()
        val compacted = lock.withLock {
            val targets = buildMap {
                for ((laneId, mark) in covering.lanes) {
                    if (laneId == lane) continue
                    val nextSeq = store.nextSeq(laneId)
                    val base = store.baseOf(laneId)
                    val baseFrom = base?.count ?: 0
                    // A mark past what the store holds would base the lane on ops this device
                    // never had.
                    if (mark.count > nextSeq) continue
                    // A mark at or below the current base leaves nothing to drop.
                    if (mark.count <= baseFrom) continue
                    // At least keep ops stay behind the new base. With nextSeq 1000, keep 200 and
                    // a mark of 900, the lane compacts to 800. With nextSeq 400 it would compact
                    // to 200, which drops fewer than 300 ops from a base of 0, so it is skipped.
                    val compactTo = min(mark.count, nextSeq - keep)
                    if (compactTo - baseFrom < minimum) continue
                    // The lane must hash to the checkpoint's head at the mark, so the store and
                    // checkpoint describe the same ops.
                    if (headAt(laneId, mark.count) != mark.head) {
                        SharingLog.w(
                            "Engine: not compacting $laneId: its first " +
                                "${mark.count} op(s) differ from the kept " +
                                "checkpoint's",
                            data = SharingLog.IN,
                        )
                        continue
                    }
                    // The recorded head is taken at compactTo, not at the mark, because ops from
                    // compactTo up to the mark are kept.
                    put(laneId, LaneBase(compactTo, headAt(laneId, compactTo)))
                }
            }
            if (targets.isNotEmpty()) {
                store.compactTo(targets)
            }
            targets.mapValues { it.value.count }
        }
        if (compacted.isNotEmpty()) {
            SharingLog.d(
                "Engine: compacted ${compacted.size} lane(s), now " +
                    "starting at $compacted",
                data = SharingLog.IN,
            )
        }
        return compacted
    }

    /**
     * The hash a lane's chain holds after its first [count] ops, folding
     * on from the lane's stored base.
     */
    private fun headAt(laneId: String, count: Int): String {
        // Folding starts from the base head, or from an empty array for an uncompacted lane. A
        // count at or below the base yields the base head.
        var current = store.baseOf(laneId)?.head?.hexToBytes() ?: ByteArray(0)
        store.all()
            .filter { it.lane == laneId && it.seq < count }
            .sortedBy { it.seq }
            .forEach { current = provider.sha256(current + it.serialise()) }
        return current.toHexString()
    }

    /** Folds [envelope] into its lane's chain head. */
    private fun advanceChain(envelope: LaneEnvelope) {
        // Each head is sha256 of the previous head followed by the serialised envelope, so
        // envelopes must be folded in seq order.
        chainHeads[envelope.lane] =
            provider.sha256((chainHeads[envelope.lane] ?: ByteArray(0)) + envelope.serialise())
    }

    /** The hash chain head of each lane, folded over its envelopes. */
    private val chainHeads = mutableMapOf<String, ByteArray>()

    // This must run after chainHeads, checkedLanes and lock are initialised, since Kotlin runs
    // initialisers in declaration order. Moved above the chainHeads declaration, it would find
    // that map still null.
    init {
        lock.withLock { rebuildChains() }
    }

    /** Folds every lane's chain up from what the store holds. */
    private fun rebuildChains() {
        // Both are refolded from scratch, so no stale head or checked mark survives a truncate.
        chainHeads.clear()
        checkedLanes.clear()
        // A compacted lane's chain starts from its recorded base, and the
        // lane counts as checked.
        for (laneId in store.highWaterMarks().keys) {
            // Lanes with no recorded base are skipped here and handled below.
            val laneBase = store.baseOf(laneId) ?: continue
            chainHeads[laneId] = laneBase.head.hexToBytes()
            checkedLanes.add(laneId)
        }
        // A lane counts as checked once it holds any op under keys this
        // device holds.
        for ((laneId, ops) in store.all().groupBy { it.lane }) {
            ops.sortedBy { it.seq }.forEach(::advanceChain)
            // Folding happens for every lane, but a lane with only pre-key ops stays unchecked.
            if (ops.any { !isBeforeOurKeys(it) }) checkedLanes.add(laneId)
        }
    }

    /** Whether [envelope] predates the oldest key epoch this device holds. */
    private fun isBeforeOurKeys(envelope: LaneEnvelope): Boolean =
        envelope.epoch < keys.epochs.first()

    /**
     * Appends one field delta for [seriesId] to this device's lane. With an
     * [audience] and calendar keys, the full details are sealed to the
     * audience, and everyone else gets a tombstone, or only the timing when
     * [othersSeeTiming]; members of [busyFor] outside the audience then get
     * the timing sealed to them.
     */
    fun edit(
        seriesId: String,
        fields: Map<SharedField, SharedValue?>,
        hidden: Boolean = false,
        audience: Set<String>? = null,
        othersSeeTiming: Boolean = true,
        busyFor: Set<String>? = null,
    ): SyncOp {
        // A hidden event publishes only the timing fields.
        val published = if (hidden) busyOnly(fields) else fields
        // Without an audience or calendar keys, or for a hidden event whose
        // timing everyone sees, one op serves every member.
        if (audience == null || keyring == null ||
            (hidden && othersSeeTiming)
        ) {
            return appendOp(seal = null) { stamp ->
                SyncOp(seriesId, stamp, published, deleted = false)
            }
        }
        // Everyone outside the audience gets a tombstone or the timing alone.
        appendOp(seal = null) { stamp ->
            forTheRest(seriesId, stamp, fields, othersSeeTiming)
        }
        // Timing is sent separately only when the rest get a tombstone. Audience members are
        // excluded because their own op carries the details.
        if (!othersSeeTiming && !busyFor.isNullOrEmpty()) {
            sendBusyTo(seriesId, fields, busyFor - audience)
        }
        // The audience gets the details, sealed to their identities.
        val readers = readersOf(audience)
        // A visible event's sealed op sets HIDDEN to false explicitly, overriding whatever the op
        // for the rest carried with its lower stamp.
        val audienceFields = if (hidden) published
            else fields + (SharedField.HIDDEN to SharedValue.Flag(false))
        // The audience's op is appended last, so it carries the highest stamp of this edit and its
        // fields win for readers who can open it.
        return appendOp(
            seal = { EventSeal.seal(provider, readers, calendarId, deviceId, it) },
        ) { stamp -> SyncOp(seriesId, stamp, audienceFields, deleted = false) }
    }

    /** Sends the event's timing alone, sealed to [members]. */
    private fun sendBusyTo(
        seriesId: String,
        fields: Map<SharedField, SharedValue?>,
        members: Set<String>,
    ) {
        // With no members, no op is appended.
        if (members.isEmpty()) return
        val readers = readersOf(members)
        appendOp(
            seal = { EventSeal.seal(provider, readers, calendarId, deviceId, it) },
        ) { stamp -> SyncOp(seriesId, stamp, busyOnly(fields), deleted = false) }
    }

    /**
     * What members outside the audience get: only the timing, or a
     * tombstone when they may not see it.
     */
    private fun forTheRest(
        seriesId: String,
        stamp: SharedStamp,
        fields: Map<SharedField, SharedValue?>,
        timingVisible: Boolean,
    ): SyncOp = if (!timingVisible) {
        SyncOp(seriesId, stamp, emptyMap(), deleted = true)
    } else {
        SyncOp(seriesId, stamp, busyOnly(fields), deleted = false)
    }

    /**
     * The fields safe to show for a hidden event, with every other field in
     * [fields] cleared.
     */
    private fun busyOnly(
        fields: Map<SharedField, SharedValue?>,
    ): Map<SharedField, SharedValue?> =
        SharedField.projectHidden(fields) +
            (fields.keys - SharedField.HIDDEN_SAFE).associateWith { null }

    /**
     * The identities an event may be sealed to: every member of [audience]
     * other than this device who has been let in and whose identity is
     * known, plus this device itself.
     */
    private fun readersOf(audience: Set<String>): List<DeviceIdentity> {
        // Recipients are the members this device has granted its calendar key.
        val recipients = CalendarGrants.recipientsOf(getState(), deviceId)
        val who = audience - deviceId
        val notLetIn = who - recipients
        if (notLetIn.isNotEmpty()) {
            SharingLog.d(
                "Engine: ${notLetIn.size} audience member(s) not let in; " +
                    "left out of an event's seal",
            )
        }
        // Members without a known identity cannot be sealed to and are left out.
        val readers = (who intersect recipients).mapNotNull {
            identityOf(it).also { identity ->
                identity ?: SharingLog.w(
                    "Engine: no identity for member ${it.take(8)}, " +
                        "left out of an event's audience",
                )
            }
        }
        // When self is set, this device is added so it can open and index its own seal.
        return readers + listOfNotNull(self?.identity)
    }

    /**
     * Members of [audience], other than this device, who have been let in
     * and granted the calendar key at the epoch this device's own latest
     * change to [seriesId] was sealed under, but are not among that
     * change's readers. Empty when that change is not event-sealed.
     */
    fun unsealedReaders(seriesId: String, audience: Set<String>): Set<String> = lock.withLock {
        // Series without an event-sealed latest change report nobody.
        val seal = ownSeals()[seriesId] ?: return@withLock emptySet()
        val recipients = CalendarGrants.recipientsOf(mergedState, deviceId)
        buildSet {
            for (memberId in audience - deviceId) {
                if (memberId !in recipients) continue
                if (!CalendarGrants.hasGranted(mergedState, deviceId, memberId, seal.epoch)) {
                    continue
                }
                if (!sealedTo(seal, memberId)) add(memberId)
            }
        }
    }

    /**
     * Whether [seal] was addressed to [memberId]'s identity. A member whose
     * identity is unknown counts as sealed to.
     */
    private fun sealedTo(seal: OwnSeal, memberId: String): Boolean {
        // A member without a known identity could not have been sealed to, so it is never
        // reported.
        val signingKey = identityOf(memberId)?.signingPublicKey?.toHexString()
            ?: return true
        return signingKey in seal.readers
    }

    // The index is built lazily and cached until something sets it back to null.
    private fun ownSeals(): Map<String, OwnSeal> = ownSealIndex ?: indexOwnSeals().also {
        ownSealIndex = it
    }

    /** Indexes the readers of this device's own changes from its lane. */
    private fun indexOwnSeals(): MutableMap<String, OwnSeal> {
        val index = mutableMapOf<String, OwnSeal>()
        // Without a keyring the index stays empty. Otherwise epochs start at the oldest own epoch.
        var epoch = keyring?.own?.epochs?.first() ?: return index
        for (envelope in store.all().filter { it.lane == lane }.sortedBy { it.seq }) {
            val sealed = runCatching {
                envelope.openWithoutReplayProtection(provider, keys)
            }.getOrNull() ?: continue
            // Event-sealed changes inherit the epoch of the last calendar-sealed change before
            // them in the lane.
            if (CalendarSeal.isSealed(sealed)) epoch = CalendarSeal.epochOf(sealed)
            val op = runCatching { openOp(envelope) }.getOrNull()
                as? Opened.Op ?: continue
            noteOwnChange(index, op.op.seriesId, sealed, epoch)
        }
        return index
    }

    /** Notes the readers of one of this device's own changes, or clears them. */
    private fun noteOwnChange(
        index: MutableMap<String, OwnSeal>,
        seriesId: String,
        sealed: ByteArray,
        epoch: Int,
    ) {
        val me = self?.identity
        // A later change that is not event-sealed clears the entry, so only each series' latest
        // change is described.
        if (me == null || !EventSeal.isSealed(sealed)) {
            index.remove(seriesId)
        } else {
            index[seriesId] = OwnSeal(EventSeal.readersOf(sealed, me), epoch)
        }
    }

    /** Publishes every record a whole [series] flattens to, one edit each. */
    fun publish(
        series: EventSeries,
        hidden: Boolean = false,
        audience: Set<String>? = null,
    ) {
        for (change in EventSeriesMapping.flatten(series)) {
            edit(change.seriesId, change.fields, hidden, audience)
        }
    }

    /** The shared state rebuilt as event series. */
    fun sharedEventSeries(): List<EventSeries> = EventSeriesMapping.rebuildAll(getState())

    /** Each checked lane's next sequence number, as high-water marks for reconcile. */
    fun highWaterMarks(): Map<String, Int> = lock.withLock { checkedMarks() }

    /**
     * This calendar's ops the peer's high-water [marks] don't cover.
     * Held ops the engine never checked are not handed out.
     */
    fun opsSince(
        marks: Map<String, Int>,
    ): List<LaneEnvelope> = lock.withLock {
        // Unchecked envelopes are held but never passed on.
        store.opsSince(marks).filter { it.lane in checkedLanes }
    }

    /** Records that the event [seriesId] is removed. */
    fun delete(seriesId: String): SyncOp =
        appendOp(seal = null) { stamp ->
            SyncOp(seriesId, stamp, fields = emptyMap(), deleted = true)
        }

    /** Records every event a whole [series] expands to as removed. */
    fun deleteSeries(series: EventSeries) {
        for (change in EventSeriesMapping.flatten(series)) {
            delete(change.seriesId)
        }
    }

    /**
     * Runs one round of two-way reconcile with [transport]: pull the
     * transport's ops past our marks and ingest them, then push ours past
     * its marks.
     */
    suspend fun reconcile(transport: SyncTransport) {
        // Marks are read before ingest, and the transport's marks after it, so one round pulls
        // then pushes.
        val theirs = transport.fetchOpsSince(highWaterMarks())
        ingest(theirs)
        val ours = opsSince(transport.fetchMarks())
        transport.push(ours)
        SharingLog.d("Reconcile: pulled ${theirs.size} op(s)", data = SharingLog.IN)
        SharingLog.d("Reconcile: pushed ${ours.size} op(s)", data = SharingLog.OUT)
    }

    /**
     * Merges incoming [envelopes]: opens them, stores the fresh ones and
     * folds their ops into the merged state. Envelopes for another calendar,
     * tampered, forged or out of order are refused and counted in the log.
     */
    fun ingest(envelopes: List<LaneEnvelope>) {
        if (envelopes.isEmpty()) return
        var accepted = 0
        var dropped = 0
        var undecryptable = 0
        var keysArrived = false
        lock.withLock {
            // Envelopes are taken in seq order, so each lane reaches the freshness store in order.
            // Otherwise it would refuse them as out of order.
            for (envelope in envelopes.sortedBy { it.seq }) {
                if (envelope.contextId != calendarId) {
                    // Refused before the freshness store hears about it.
                    SharingLog.w(
                        "Engine: refused an envelope for calendar " +
                            "'${envelope.contextId}'",
                        data = SharingLog.IN,
                    )
                    dropped++
                    continue
                }
                // Replays are skipped before anything is opened.
                if (!freshness.wouldAccept(
                        calendarId,
                        envelope.lane,
                        envelope.seq,
                        envelope.epoch,
                    )
                ) {
                    SharingTrace.remoteDuplicate(envelope)
                    continue
                }
                val opened = try {
                    openOp(envelope)
                } catch (e: CryptoException) {
                    SharingLog.w(
                        "Engine: refused a tampered or wrong-key envelope on " +
                            "'${envelope.lane}' seq=${envelope.seq}",
                        data = SharingLog.IN,
                    )
                    dropped++
                    continue
                }
                // Unchecked envelopes never reach deliverIfFresh, so the freshness store does not
                // record their seq. A checked copy of the same seq can still be delivered later
                // and take their place.
                if (opened == Opened.Unchecked) {
                    if (keepUnchecked(envelope)) undecryptable++ else dropped++
                    continue
                }
                // A forged envelope is refused before the freshness store hears of it, so it is
                // neither stored nor relayed, and the genuine envelope of that seq is still taken.
                if (opened == Opened.Forged) {
                    dropped++
                    continue
                }
                // Store and state advance only once the freshness store lets
                // the envelope in.
                val delivered = try {
                    // The block runs only for a fresh envelope; false means a duplicate.
                    freshness.deliverIfFresh(
                        calendarId,
                        envelope.lane,
                        envelope.seq,
                        envelope.epoch,
                    ) {
                        // Locked envelopes are stored and counted as accepted too, so rebuildState
                        // can open them once a grant brings the key.
                        if (storeChecked(envelope)) accepted++
                        when (opened) {
                            is Opened.Op -> {
                                mergedState = mergedState.apply(opened.op)
                                if (acceptGrant(envelope.lane, opened.op)) keysArrived = true
                                SharingTrace.remoteOp(envelope, opened.op)
                            }
                            Opened.Locked -> undecryptable++
                            Opened.Forged, Opened.Unchecked -> {}
                        }
                    }
                } catch (e: SyncException) {
                    SharingLog.w(
                        "Engine: refused an out-of-order envelope on " +
                            "'${envelope.lane}' seq=${envelope.seq}: ${e.message}",
                        data = SharingLog.IN,
                    )
                    dropped++
                    continue
                }
                if (!delivered) SharingTrace.remoteDuplicate(envelope)
            }
            // Rebuilt once the whole batch is in, so keys it carried open
            // its other changes too.
            if (keysArrived) rebuildState()
        }
        // Everything not accepted and not refused counts as duplicate. That includes unchecked
        // envelopes kept for later. With 10 envelopes, 6 accepted and 1 refused, 3 are reported as
        // duplicates.
        val duplicate = envelopes.size - accepted - dropped
        SharingLog.d(
            "Engine: ingested ${envelopes.size} envelope(s), $accepted fresh, " +
                "$dropped refused, $undecryptable locked, " +
                "$duplicate duplicate",
            data = SharingLog.IN,
        )
    }

    /**
     * Keeps an envelope this device cannot check, on a lane not yet checked:
     * stored and chained, but not counted. Returns whether it was kept.
     */
    private fun keepUnchecked(envelope: LaneEnvelope): Boolean {
        // A checked lane never takes envelopes it cannot check.
        if (envelope.lane in checkedLanes) return false
        if (!mayHoldUnchecked(envelope.lane)) return false
        return try {
            if (store.appendIfNew(envelope)) advanceChain(envelope)
            true
        } catch (se: SyncException) {
            false
        }
    }

    /**
     * Whether [lane] belongs to a known device and holds fewer than
     * [uncheckedLaneLimit] ops.
     */
    private fun mayHoldUnchecked(lane: String): Boolean {
        // The lane name without its "device-" prefix must resolve to a known identity;
        // "device-abc" looks up "abc".
        if (identityOf(lane.removePrefix("device-")) == null) return false
        // With the default limit, a lane whose next seq is 9999 still takes one more.
        if (store.nextSeq(lane) < uncheckedLaneLimit) return true
        SharingLog.w(
            "Engine: '$lane' already holds $uncheckedLaneLimit changes " +
                "this device cannot check; refusing more",
            data = SharingLog.IN,
        )
        return false
    }

    /**
     * Appends a checked envelope to the store and its chain, and marks its
     * lane checked. One landing below what an unchecked lane already holds
     * replaces that lane's tail instead.
     */
    private fun storeChecked(envelope: LaneEnvelope): Boolean {
        val lane = envelope.lane
        // A change on this device's own lane invalidates the index of its seals.
        if (lane == this.lane) ownSealIndex = null
        return when {
            (envelope.seq >= store.nextSeq(lane) || lane in checkedLanes) ->
                if (!store.appendIfNew(envelope)) {
                    false
                } else {
                    advanceChain(envelope)
                    checkedLanes.add(lane)
                    true
                }
            else -> replaceUnchecked(envelope)
        }
    }

    /**
     * Puts a checked [envelope] in place of the unchecked ones held from its
     * sequence number on, keeping those before it. Lanes started at a base
     * are left alone.
     */
    private fun replaceUnchecked(envelope: LaneEnvelope): Boolean {
        val lane = envelope.lane
        // A lane started at a base is not rewritten; false leaves the envelope unstored.
        if (store.baseOf(lane) != null) return false
        val kept = store.all()
            .filter { it.lane == lane && it.seq < envelope.seq }
            .sortedBy { it.seq }
        // The store's next seq minus this seq is the number of envelopes dropped. If a lane holds
        // seq 0 to 7 (next 8), a checked seq 5 drops 3.
        val discarded = store.nextSeq(lane) - envelope.seq
        store.truncate(lane)
        for (op in kept) store.append(op)
        store.append(envelope)
        // The chain heads were folded over the dropped envelopes, so every lane's chain and
        // checked status is refolded from the store.
        rebuildChains()
        SharingLog.w(
            "Engine: dropped $discarded unchecked envelope(s) on '$lane' " +
                "from seq=${envelope.seq}, where its author's own change " +
                "belongs",
            data = SharingLog.IN,
        )
        return true
    }

    /** Rebuilds [mergedState] and the lane chains from the store. */
    fun rehydrate() = lock.withLock {
        rebuildState()
        rebuildChains()
    }

    /**
     * Recomputes [mergedState] from [seededState] and every op the store
     * holds, absorbing calendar keys from grant records on the way and
     * repeating while new keys arrive. A grant already held is not taken
     * again, so the loop ends.
     */
    private fun rebuildState() {
        // Own seals are re-indexed from the rebuilt store on the next query.
        ownSealIndex = null
        // Each pass may adopt keys that open more of the store. The loop stops on the first pass
        // that adopts none.
        while (true) {
            var gotKeys = false
            val ops = mutableListOf<SyncOp>()
            for (envelope in store.all()) {
                // Locked, forged and unchecked envelopes stay stored but add nothing to the state.
                val opened = (openOp(envelope) as? Opened.Op)?.op ?: continue
                if (acceptGrant(envelope.lane, opened)) gotKeys = true
                ops.add(opened)
            }
            // The rebuild starts from seededState, not mergedState, so ops are never applied on
            // top of themselves.
            mergedState = seededState.applyAll(ops)
            if (!gotKeys) return
        }
    }

    /**
     * Opens an incoming [envelope] with the engine's key history, then its
     * event seal or calendar seal, or else deserialises the plaintext op.
     * An op that does not belong to the lane's device counts as forged.
     * A tampered envelope throws [CryptoException].
     */
    private fun openOp(envelope: LaneEnvelope): Opened {
        // An envelope older than every epoch held cannot be opened, so it is reported as unchecked
        // rather than tampered.
        if (isBeforeOurKeys(envelope)) return Opened.Unchecked
        val bytes = envelope.openWithoutReplayProtection(provider, keys)
        // The lane name without "device-" names the device that owns it.
        val owner = envelope.lane.removePrefix("device-")
        val opened = when {
            EventSeal.isSealed(bytes) -> openEventSeal(envelope, owner, bytes)
            CalendarSeal.isSealed(bytes) -> openCalendarSeal(envelope, owner, bytes)
            else -> Opened.Op(SyncOp.deserialise(bytes))
        }
        // A change whose stamp or record kind does not belong to the lane's device is refused even
        // when it opens.
        if (opened is Opened.Op && !writtenBy(owner, opened.op)) {
            SharingLog.w(
                "Engine: a change on '${envelope.lane}' seq=${envelope.seq} " +
                    "speaks for someone other than its lane's device",
                data = SharingLog.IN,
            )
            return Opened.Forged
        }
        return opened
    }

    /** Whether [op] is one its lane's device, [owner], could have written. */
    private fun writtenBy(owner: String, op: SyncOp): Boolean =
        op.stamp.deviceId == owner &&
            CalendarGrants.mayWrite(owner, op) &&
            CalendarKeysSupport.mayWrite(owner, op) &&
            MemberNameRecords.mayWrite(owner, op)

    @Suppress("ReturnCount")
    private fun openCalendarSeal(
        envelope: LaneEnvelope,
        owner: String,
        bytes: ByteArray,
    ): Opened {
        // With no keyring or no key for the owner's epoch, the change stays locked and may open
        // after a grant arrives.
        val ring = keyring ?: return Opened.Locked
        val groupKey = ring.keyFor(owner, CalendarSeal.epochOf(bytes)) ?: return Opened.Locked
        val opened = try {
            CalendarSeal.open(provider, groupKey, calendarId, owner, bytes)
        } catch (ce: CryptoException) {
            SharingLog.w(
                "Engine: a change on '${envelope.lane}' seq=${envelope.seq} " +
                    "does not open under its owner's Calendar key",
                data = SharingLog.IN,
            )
            // A failure under the owner's own key is refused, not treated as merely locked.
            return Opened.Forged
        }
        return Opened.Op(SyncOp.deserialise(opened))
    }

    /**
     * Opens an event seal addressed to this device. Locked when this device
     * has no keys or is not among its readers; forged when it fails to open.
     */
    @Suppress("ReturnCount")
    private fun openEventSeal(
        envelope: LaneEnvelope,
        owner: String,
        bytes: ByteArray,
    ): Opened {
        val deviceKeys = self ?: return Opened.Locked
        val opened = try {
            // Null means this device is not among the seal's readers.
            EventSeal.open(provider, deviceKeys, calendarId, owner, bytes)
                ?: return Opened.Locked
        } catch (ce: CryptoException) {
            SharingLog.w(
                "Engine: an event-sealed change " +
                    "on '${envelope.lane}' seq=${envelope.seq} does not open",
                data = SharingLog.IN,
            )
            return Opened.Forged
        }
        return Opened.Op(SyncOp.deserialise(opened))
    }

    /**
     * Adopts the calendar key in [op] when it is a grant addressed to this
     * device on its owner's lane. Returns whether a key was newly adopted.
     */
    @Suppress("ReturnCount")
    private fun acceptGrant(
        lane: String,
        op: SyncOp,
    ): Boolean {
        val ring = keyring ?: return false
        val deviceKeys = self ?: return false
        val grant = CalendarGrants.of(op) ?: return false
        // Only grants addressed to this device and found on the granting device's own lane are
        // taken.
        if (grant.recipient != deviceId || lane != "device-${grant.owner}") return false
        // A key already held is not taken again.
        if (ring.holds(grant.owner, grant.epoch)) return false
        val key = CalendarGrants.open(provider, grant, deviceKeys) ?: return false
        // Through the setter, this notifies onKeyringChanged.
        keyring = ring.withReceived(grant.owner, grant.epoch, key)
        return true
    }

    /**
     * Stamps the op [op] builds, seals it with [seal] or, when that is null,
     * under the calendar key unless every member reads it, and appends it to
     * this device's lane.
     */
    private fun appendOp(
        seal: ((ByteArray) -> ByteArray)?,
        op: (SharedStamp) -> SyncOp,
    ): SyncOp = lock.withLock {
        // The counter is one past the highest the merged state holds, so this change outranks
        // every change this device has seen. With a highest counter of 41 it gets 42, and since
        // the op is applied to mergedState below, the next append gets 43.
        val stamped = op(SharedStamp(mergedState.maxCounter() + 1, deviceId))
        val ring = keyring
        val sealed = when {
            seal != null -> seal(stamped.serialise())
            ring != null && !readByEveryMember(stamped) -> {
                CalendarSeal.seal(
                    provider,
                    ring.own.currentKey,
                    calendarId,
                    deviceId,
                    ring.own.current,
                    stamped.serialise(),
                )
            }
            else -> stamped.serialise()
        }
        // The seq is taken under the lock, so two appends never share one.
        val envelope = LaneEnvelope.seal(
            provider,
            keys,
            calendarId,
            lane,
            store.nextSeq(lane),
            sealed,
        )
        store.append(envelope)
        advanceChain(envelope)
        // This device's own lane always counts as checked.
        checkedLanes.add(lane)
        // Keeps the index of own seals current once it has been built.
        ownSealIndex?.let { index ->
            noteOwnChange(index, stamped.seriesId, sealed, ring?.own?.current ?: 0)
        }
        // Applying the op here lets the next stamp's counter rise past it.
        mergedState = mergedState.apply(stamped)
        SharingTrace.localOp(stamped, envelope)
        stamped
    }

    /** What an incoming envelope opened to, kept apart from the ways it might not. */
    private sealed interface Opened {
        class Op(
            val op: SyncOp,
        ) : Opened

        /** Sealed under keys this device cannot open. */
        data object Locked : Opened

        /** Fails to open, or speaks for another device: refused. */
        data object Forged : Opened

        /** Predates the keys this device holds, so it cannot be checked. */
        data object Unchecked : Opened
    }

    /** Who one of this device's own changes was sealed to, and at which epoch. */
    private class OwnSeal(
        val readers: Set<String>,
        val epoch: Int,
    )
}

const val CALENDAR_KEY_BYTES = 32

const val COMPACT_KEEP = 200

/** Upper bound on the unchecked ops kept per lane. */
const val MAX_UNCHECKED_PER_LANE = 10_000
const val COMPACT_MINIMUM = 300

/**
 * Whether [op] is one that [CalendarGrants], [CalendarKeysSupport] or [MemberNameRecords] reads from
 * every member's every device, not only from its own author's lane.
 */
internal fun readByEveryMember(op: SyncOp): Boolean =
    CalendarGrants.isGrant(op) || CalendarKeysSupport.isSupport(op)
        || MemberNameRecords.isName(op)

/**
 * Each pair of hex digits becomes one byte, so "0aff" gives [10, -1]; an odd trailing digit is
 * dropped and a non-hex pair throws.
 */
internal fun String.hexToBytes(): ByteArray {
    val out = ByteArray(length / 2)
    for (i in out.indices) out[i] = substring(2 * i, 2 * i + 2).toInt(16).toByte()
    return out
}
