package com.ralrazo.sharing.storage

import com.ralrazo.entitlements.Tier
import com.ralrazo.securestorage.SecretStore
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.sync.CALENDAR_KEY_BYTES
import com.ralrazo.sharing.sync.CalendarKeyring
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.LaneStore
import com.ralrazo.sharing.sync.PeerAckLedger
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncLock

import kotlin.time.Clock

import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.envelope.FreshnessStore
import org.layeredencryption.envelope.InMemoryFreshnessStore
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.ForkResolution
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipOp
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.membership.Reconciliation

/**
 * Loads and persists the sharing identity material: every read and write of
 * secrets and preferences for sharing goes through this class.
 */
class SharedCalendarStore(
    private val provider: CryptoProvider,
    private val secrets: SecretStore,
    private val preferences: SharingPreferences,
) {
    /**
     * This lock guards the device-identity and keyring get-or-create steps, the linked-device
     * notes rewrites, member removal, the rules raise and the members cache.
     */
    private val identityLock = SyncLock()

    /**
     * The active members, cached against the exact log bytes they were built
     * from. A hit requires the stored log to hold those same bytes, so any
     * stored change to the log invalidates the cache.
     */
    private var membersCache: Pair<ByteArray, Map<String, DeviceIdentity>>? = null

    /**
     * All default timestamps and slot retirement times come from this clock, so replacing it
     * controls them all.
     */
    internal var nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    fun deviceKeys(): DeviceKeys = identityLock.withLock { loadOrCreateDeviceKeys() }

    private fun loadOrCreateDeviceKeys(): DeviceKeys {
        val existing = loadDeviceKeys()
        if (existing != null) return existing
        // The new keys are stored before being returned, so the next load finds the same identity.
        return DeviceKeys.generate(provider).also { persistDeviceKeys(it) }
    }

    /**
     * Loads the device identity. Null when any part is missing, unreadable or in
     * an older format, so that a fresh identity replaces it.
     */
    private fun loadDeviceKeys(): DeviceKeys? {
        // One missing piece is enough to return null, and loadOrCreateDeviceKeys then generates
        // and stores a whole new identity over the rest.
        val signing = secrets.get("calendite/v2/device-signing") ?: return null
        val x25519 = secrets.get("calendite/v1/device-x25519") ?: return null
        val xWing = secrets.get("calendite/v1/device-xwing") ?: return null
        val blob = preferences.deviceIdentity ?: return null
        // A blob that fails to deserialise is treated as absent instead of throwing.
        val identity = runCatching { DeviceIdentity.deserialise(blob) }.getOrNull() ?: return null
        if (!isCurrentFormat(identity)) return null
        return DeviceKeys(identity, signing, x25519, xWing)
    }

    /** A current-format DeviceIdentity is recognised by the sizes of its public keys. */
    private fun isCurrentFormat(identity: DeviceIdentity): Boolean =
        identity.signingPublicKey.size == 1984 && identity.xWingPublicKey.size == 1216

    private fun persistDeviceKeys(keys: DeviceKeys) {
        secrets.put("calendite/v2/device-signing", keys.signingPrivateKey)
        secrets.put("calendite/v1/device-xwing", keys.xWingPrivateKey)
        secrets.put("calendite/v1/device-x25519", keys.x25519IdentityPrivateKey)
        preferences.deviceIdentity = keys.identity.serialise()
    }

    /**
     * Pairing needs both the key ring and a calendar id. savePairing writes the ring first, and a
     * repeat call keeps the stored ring, so a pairing interrupted between the two writes can be
     * run again.
     */
    fun isPaired(): Boolean =
        secrets.contains("calendite/v2/master-keys") && preferences.calendarId != null

    /**
     * Persists the result of a pairing ceremony: the calendar keys (the master
     * key becomes the founding epoch unless [ceremonyKeys] are given), the
     * membership log, and the member's name when one is known.
     */
    fun savePairing(
        calendarId: String,
        masterKey: ByteArray,
        membershipLog: MembershipLog,
        memberId: String,
        memberName: String?,
        /** A key ring handed over by the ceremony, adopted whole instead of a founding one. */
        ceremonyKeys: EpochKeys? = null,
    ) {
        // Keys already held are kept: replacing them would drop the older epochs
        // they carry.
        if (calendarKeys() == null) {
            // masterKey is used only when the ceremony hands over no ring.
            val keys = ceremonyKeys ?: EpochKeys.founding(masterKey)
            secrets.put("calendite/v2/master-keys", keys.serialise())
        }
        // These writes happen even when existing keys were kept, so a repeat pairing still
        // refreshes the id and the log.
        preferences.calendarId = calendarId
        preferences.membershipLog = membershipLog.serialise()
        if (memberName != null) setMemberName(memberId, memberName)
    }

    /** Names this device has stored for members of the calendar. */
    fun memberNames(): Map<String, String> = MemberNames.decode(preferences.memberNames)

    /** Records what this device calls [memberId]. */
    fun setMemberName(memberId: String, name: String) {
        // The whole encoded map is rewritten, and an id that is already present has its name
        // replaced.
        preferences.memberNames = MemberNames.encode(memberNames() + (memberId to name))
    }

    /** Forgets the local name for [memberId]. */
    fun clearLocalName(memberId: String) {
        preferences.memberNames = MemberNames.encode(memberNames() - memberId)
    }

    /**
     * The name this device asks peers to call it.
     *
     * Empty and whitespace mean "not given", so the common case stores nothing.
     */
    var ownName: String?
        get() = preferences.ownName?.takeIf { it.isNotBlank() }
        set(value) {
            // The value is trimmed before it is stored, so "  x  " is stored as "x". A blank value
            // is stored as null.
            preferences.ownName = value?.trim()?.takeIf { it.isNotEmpty() }
            // The name changed, so the record of when it was last told no longer applies.
            preferences.ownNameSaidAt = null
        }

    /** Whether the "what should others call you?" question has already been asked on this device. */
    var ownNameAsked: Boolean
        get() = preferences.ownNameAsked != null
        set(value) {
            // This is a marker string, and any non-null stored value reads back as asked.
            preferences.ownNameAsked = if (value) "yes" else null
        }

    /** When the name stored in [ownName] was told to the group's other devices, if ever. */
    var ownNameSaidAt: String?
        get() = preferences.ownNameSaidAt
        set(value) {
            preferences.ownNameSaidAt = value
        }

    /** Member keys in join order, earliest first, as read from the log's ADD entries. */
    fun joinOrder(): List<String> {
        // distinct keeps the first occurrence, so a member removed and added again keeps its
        // original place in the order.
        val entries = membershipLog()?.entries.orEmpty()
        return entries
            .filter { it.op == MembershipOp.ADD }
            .map { it.deviceIdentity.signingPublicKey.toHexString() }
            .distinct()
    }

    /**
     * Who signed [memberId]'s latest addition, as a hex key — or null when
     * [memberId] signed it itself, or when no such addition is found.
     */
    fun addedBy(memberId: String): String? {
        // lastOrNull picks the latest ADD, so after a rejoin the signer of the rejoin is reported.
        val addEntry = membershipLog()?.entries.orEmpty()
            .lastOrNull {
                it.op == MembershipOp.ADD &&
                    it.deviceIdentity.signingPublicKey.toHexString() == memberId
            }
            ?: return null
        // A self-signed addition yields null, the same result as an entry without a signer.
        return addEntry.signerPublicKey?.toHexString()?.takeIf { it != memberId }
    }

    /** Members recorded as this person's own devices, by their hex signing key. */
    fun coDeviceIds(): Set<String> = CoDevices.decode(preferences.coDeviceIds)

    /** Marks a member as one of this person's own devices, by their hex signing key. */
    fun markCoDevice(memberId: String) {
        preferences.coDeviceIds = CoDevices.encode(coDeviceIds() + memberId)
    }

    /** True for a member recorded as one of this person's own devices. */
    fun isCoDevice(memberId: String): Boolean = memberId in coDeviceIds()

    /** Co-devices that are active members of the calendar right now. */
    fun activeCoDevices(): Set<String> = otherActiveMembers() intersect coDeviceIds()

    /** What this device has recorded about each of its linked devices. */
    fun linkedDeviceNotes(): Map<String, LinkedDeviceNote> = LinkedDevices.decode(preferences.linkedDevices)

    /** Records that [memberId] was linked at [atMillis], keeping the known install id
     * when [installId] is not given. */
    fun noteLinked(memberId: String, installId: String? = null, atMillis: Long = nowMillis()) = identityLock.withLock {
        val notes = linkedDeviceNotes()
        val current = notes[memberId] ?: LinkedDeviceNote()
        preferences.linkedDevices = LinkedDevices.encode(
            notes + (memberId to current.copy(
                linkedAtMillis = atMillis,
                installId = installId ?: current.installId,
            )),
        )
    }

    /** Records that [memberId] used its unlock at [atMillis]. */
    fun noteUnlocked(memberId: String, atMillis: Long = nowMillis()) = identityLock.withLock {
        val notes = linkedDeviceNotes()
        val current = notes[memberId] ?: LinkedDeviceNote()
        // Only the ten most recent unlocks are kept, newest first.
        val unlocks = (listOf(atMillis) + current.unlocks).take(LinkedDeviceNote.KEPT_UNLOCKS)
        preferences.linkedDevices = LinkedDevices.encode(notes + (memberId to current.copy(unlocks = unlocks)))
    }

    /** Drops everything kept about a co-device: its unlock key first, its records after. */
    private fun forgetCoDevice(memberId: String) {
        // The secret is removed first, so the unlock key is gone even if a later preference write
        // fails.
        secrets.remove(SecretAlias.webUnlockKey(memberId))
        preferences.coDeviceIds = CoDevices.encode(coDeviceIds() - memberId)
        preferences.linkedDevices = LinkedDevices.encode(linkedDeviceNotes() - memberId)
    }

    /** The web unlock key stored for [memberId], if any. */
    fun webUnlockKey(memberId: String): ByteArray? = secrets.get(SecretAlias.webUnlockKey(memberId))

    /** Stores the web unlock key for [memberId]. */
    fun storeWebUnlockKey(memberId: String, key: ByteArray) {
        secrets.put(SecretAlias.webUnlockKey(memberId), key)
    }

    /**
     * Active members other than this device.
     *
     * Built on [MembershipLog.verify]: a log that fails to verify yields the
     * empty set.
     */
    fun otherActiveMembers(): Set<String> {
        val log = membershipLog() ?: return emptySet()
        // Only a Valid verification yields members. Any other result is treated as no members at
        // all, not as an error.
        val active = (log.verify(provider) as? MembershipVerification.Valid)?.activeMembers
            ?: return emptySet()
        // Member ids here are hex signing keys, so this device's own key is removed in the same
        // form.
        return active - deviceKeys().identity.signingPublicKey.toHexString()
    }

    /** True when an active member other than this person's own devices is present. */
    fun sharesWithAPerson(): Boolean = (otherActiveMembers() - coDeviceIds()).isNotEmpty()

    /** Forgets a member's locally held display name and last-seen timestamp, nothing else. */
    fun forgetMemberName(memberId: String) {
        preferences.memberNames = MemberNames.encode(memberNames() - memberId)
        preferences.memberLastSeen = MemberLastSeen.encode(memberLastSeen() - memberId)
    }

    /**
     * Removes [memberId] and rotates to a fresh calendar key.
     *
     * In order: the signed REMOVE entry is stored, the new key is added as the
     * next epoch via [EpochKeys.withNextEpoch] (older epochs stay readable), the
     * old key's relay slot is retired, and the member's local records are dropped.
     *
     * Returns false, leaving everything untouched, when there is no calendar
     * key or log, no active member has [memberId] as hex id, or the log cannot
     * be extended.
     */
    fun removeMember(memberId: String): Boolean = identityLock.withLock {
        // Every check and the revoke, which can fail, run before any write, so a false return
        // leaves the log, the key ring and the records exactly as they were.
        val keys = calendarKeys() ?: return@withLock false
        val log = membershipLog() ?: return@withLock false
        // This already runs under identityLock, so the lock-free helper is called rather than
        // deviceKeys().
        val signing = loadOrCreateDeviceKeys()
        val member = log.activeIdentities(provider)
            .firstOrNull { it.signingPublicKey.toHexString() == memberId }
            ?: return@withLock false
        // These 32 random bytes are both written into the REMOVE entry and added to the ring as
        // the next epoch, so the log and the ring name the same key.
        val newMasterKey = provider.randomBytes(CALENDAR_KEY_BYTES)
        val updatedLog = runCatching {
            log.revoke(provider, member, newMasterKey, signing.signingKeyPair)
                .checkpointIfDue(provider, signing)
        }.getOrElse { return@withLock false }
        preferences.membershipLog = updatedLog.serialise()
        secrets.put("calendite/v2/master-keys", keys.withNextEpoch(newMasterKey).serialise())
        // The slot retired is the one derived from the key current before this removal, because
        // the ring was read before the new epoch was stored.
        retireRelaySlot(RelaySlot.idFor(provider, keys.currentKey), nowMillis())
        forgetMemberName(memberId)
        // A removed co-device's unlock key and records are dropped as well.
        if (isCoDevice(memberId)) forgetCoDevice(memberId)
        true
    }

    /** Millisecond timestamp of each member's last observed activity, keyed by member id. */
    fun memberLastSeen(): Map<String, Long> = MemberLastSeen.decode(preferences.memberLastSeen)

    /** Observes activity from [memberId]. */
    fun markMemberSeen(memberId: String, atMillis: Long = nowMillis()) {
        preferences.memberLastSeen = MemberLastSeen.encode(memberLastSeen() + (memberId to atMillis))
    }

    /** The stored relay removal record, or null when none is stored. */
    fun relayRemoval(): RelayRemoval? = RelayRemoval.decode(preferences.relayRemoval)

    /** Records a removal. A record already stored is kept as it is. */
    fun noteRelayRemoval(removedAtMillis: Long) {
        // The first removal time is kept, and later calls do not move it.
        preferences.relayRemoval =
            RelayRemoval.encode(relayRemoval() ?: RelayRemoval(removedAtMillis))
    }

    /** Records a request to rejoin, marking the notice as seen. */
    fun requestRejoin(atMillis: Long = nowMillis()) {
        // Without a stored removal record, nothing is recorded.
        val removal = relayRemoval() ?: return
        preferences.relayRemoval =
            RelayRemoval.encode(removal.copy(rejoinRequestedAtMillis = atMillis, noticeSeen = true))
    }

    /** Marks the removal notice as seen. */
    fun markRelayRemovalNoticeSeen() {
        val removal = relayRemoval() ?: return
        preferences.relayRemoval = RelayRemoval.encode(removal.copy(noticeSeen = true))
    }

    /** Forgets the removal record. */
    fun clearRelayRemoval() { preferences.relayRemoval = null }

    /**
     * Relay slots this device has rotated out, keyed by slot ID, valued by the
     * millisecond timestamp of retirement. [forgetRetiredRelaySlot] removes one.
     */
    fun retiredRelaySlots(): Map<String, Long> =
        RetiredSlots.decode(preferences.retiredRelaySlots)

    private fun retireRelaySlot(slot: String, atMillis: Long) {
        preferences.retiredRelaySlots =
            RetiredSlots.encode(retiredRelaySlots() + (slot to atMillis))
    }

    /** Forgets a retired slot. Safe on absent IDs. */
    fun forgetRetiredRelaySlot(slot: String) {
        preferences.retiredRelaySlots = RetiredSlots.encode(retiredRelaySlots() - slot)
    }

    /**
     * Convenience over [reconcileMembershipLog] for callers that only need to
     * know whether [candidate] was adopted.
     */
    fun adoptLongerMembershipLog(candidate: MembershipLog): Boolean =
        reconcileMembershipLog(candidate).adopted

    /**
     * Adopts, merges or refuses a membership log received from another member.
     * See [MembershipReconciliation] for the outcomes.
     */
    fun reconcileMembershipLog(candidate: MembershipLog): MembershipReconciliation {
        val current = membershipLog() ?: return MembershipReconciliation(adopted = false)
        // This is read before any resolution writes, so the key held before the fork is still
        // known when its relay slot is retired.
        val oldMasterKey = masterKey()
        val resolution = runCatching {
            // Any exception from fork resolution counts as a fork that cannot be resolved, never
            // as a plain refusal.
            current.resolveFork(provider, candidate, deviceKeys())
        }.getOrElse { failure ->
            // A fork we cannot resolve: keep our branch and report it.
            SharingLog.e("Membership: fork resolution failed; keeping our branch", failure)
            return MembershipReconciliation(adopted = false, forked = true)
        }
        return when (resolution) {
            is ForkResolution.NotForked -> {
                // Only a log that extends ours is adopted.
                if (resolution.reconciliation is Reconciliation.TheyExtendUs) {
                    acceptLog(candidate)
                    MembershipReconciliation(adopted = true)
                } else {
                    // Refusals of unrelated or invalid logs are logged.
                    val why = resolution.reconciliation::class.simpleName
                    // Other refusal kinds pass without a log line.
                    if (why == "Unrelated" || why == "InvalidBranch")
                        SharingLog.w("Membership: refused a log ($why)")
                    MembershipReconciliation(adopted = false)
                }
            }
            is ForkResolution.ResolverExcluded ->
                MembershipReconciliation(adopted = false, forked = true, excluded = true)
            is ForkResolution.Resolved -> {
                acceptLog(resolution.log)
                // The key we held before the resolution no longer applies, so its
                // relay slot is retired.
                if (resolution.newMasterKey != null && oldMasterKey != null) {
                    retireRelaySlot(RelaySlot.idFor(provider, oldMasterKey), nowMillis())
                }
                // Revoked members lose their names and last-seen times here, but their co-device
                // records are not touched.
                for (memberId in resolution.revoked) forgetMemberName(memberId)
                // Sorting makes the reported order independent of the order the resolution
                // returned.
                MembershipReconciliation(
                    adopted = true,
                    forked = true,
                    revoked = resolution.revoked.sorted(),
                    additionsLost = resolution.lostAdditions.sorted(),
                )
            }
        }
    }

    /** Persists [log] and adopts any calendar-key rotations it carries. */
    private fun acceptLog(log: MembershipLog) {
        preferences.membershipLog = log.serialise()
        adoptRotationsFrom(log)
    }

    /** Adds the log's rotated keys for epochs newer than the current one to the local key ring. */
    private fun adoptRotationsFrom(log: MembershipLog) {
        val held = calendarKeys() ?: return
        val heldDevice = loadOrCreateDeviceKeys()
        // Only epochs newer than the held current one are taken. For example, holding epochs 0 to
        // 3 while the log carries rotations for 2 to 5 adopts 4 and 5 only.
        val rotations = log.rotatedKeysByEpoch(provider, heldDevice).filterKeys { it > held.current }
        if (rotations.isEmpty()) return
        // The ring is rebuilt from every held epoch plus the new ones, so no older epoch is lost.
        // get is non-null for each epoch the ring lists.
        val adopted = EpochKeys.of(held.epochs.associateWith { held.get(it)!! } + rotations)
        secrets.put("calendite/v2/master-keys", adopted.serialise())
        SharingLog.d("Membership: adopted ${rotations.size} rotated key(s), now at epoch ${adopted.current}")
    }

    /** True once the membership log is on rules version 2 or later. */
    fun onAnyMemberRules(): Boolean = (membershipLog()?.rulesVersion() ?: 1) >= 2

    /**
     * The key ring to hand a newcomer: only the current epoch once the log is on
     * rules version 2, the whole ring before that.
     */
    fun keysForANewcomer(): EpochKeys? {
        val keys = calendarKeys() ?: return null
        // Before rules version 2 a newcomer receives every epoch. From version 2 on, it receives a
        // ring holding only the current epoch, so keys from before it joined are not handed over.
        if (!onAnyMemberRules()) return keys
        return EpochKeys.of(mapOf(keys.current to keys.currentKey))
    }

    /** The calendar key ring, decoded from secrets storage. Null when this device holds no keys yet. */
    fun calendarKeys(): EpochKeys? = secrets.get("calendite/v2/master-keys")?.let { EpochKeys.deserialise(it) }

    /** The key at the current epoch of [calendarKeys]. */
    fun masterKey(): ByteArray? = calendarKeys()?.currentKey

    /**
     * Adds a rotated key to the existing ring as the next epoch, rather than
     * replacing it, so older epochs stay readable.
     */
    fun addKeyEpoch(key: ByteArray) {
        // Without a ring, the key is not stored anywhere.
        val existing = calendarKeys() ?: return
        secrets.put("calendite/v2/master-keys", existing.withNextEpoch(key).serialise())
    }

    /** The stored calendar keyring, or null when none has been started yet. */
    fun calendarKeyring(): CalendarKeyring? =
        secrets.get("calendite/v1/calendar-keyring")?.let { CalendarKeyring.deserialise(it) }

    /**
     * Reads the stored calendar keyring, or founds and stores a new one.
     * Idempotent — a second call returns the keyring already stored.
     *
     * The get-or-create runs under the identity lock, so concurrent callers
     * see one stored keyring.
     */
    fun startCalendarKeys(): CalendarKeyring =
        identityLock.withLock {
            // The founding keyring takes this device's id and 32 fresh random bytes. Doing this
            // under the lock stops two callers from founding two different keyrings.
            calendarKeyring() ?: CalendarKeyring
                .founding(DeviceIds.fromPublicKey(loadOrCreateDeviceKeys().identity.signingPublicKey), provider.randomBytes(CALENDAR_KEY_BYTES))
                .also(::storeCalendarKeyring)
        }

    /** Stores a calendar keyring, replacing the stored one. */
    internal fun storeCalendarKeyring(keyring: CalendarKeyring) {
        secrets.put("calendite/v1/calendar-keyring", keyring.serialise())
    }

    /** The membership-log identity behind a device id, if that device is an active member. */
    fun memberIdentity(memberId: String): DeviceIdentity? = membersById()[memberId]

    /** True when the latest ADD entry for [memberId] was signed by this device. */
    fun addedByThisDevice(memberId: String): Boolean {
        val self = deviceKeys().identity.signingPublicKey
        val entries = membershipLog()?.entries ?: return false
        val addEntry = entries.lastOrNull {
            it.op == MembershipOp.ADD &&
                DeviceIds.fromPublicKey(it.deviceIdentity.signingPublicKey) == memberId
        } ?: return false
        // Keys are compared by content. An ADD without a signer never matches this device.
        return java.util.Arrays.equals(addEntry.signerPublicKey, self)
    }

    /**
     * The active members whose latest ADD comes before the log's first RULES
     * entry. Without a RULES entry, every member added in the log counts.
     */
    fun membersFromBeforeTheSwitch(): Set<String> {
        val entries = membershipLog()?.entries ?: return emptySet()
        val firstRules = entries.indexOfFirst { it.op == MembershipOp.RULES }
        // Without a RULES entry the marker sits past the last index, so every member's ADD comes
        // before it.
        val switchMarker = if (firstRules >= 0) firstRules else entries.size
        // The index of each member's last ADD, so a rejoin counts from the rejoin.
        val lastAddIndex = HashMap<String, Int>()
        entries.forEachIndexed { index, entry ->
            if (entry.op == MembershipOp.ADD) {
                lastAddIndex[DeviceIds.fromPublicKey(entry.deviceIdentity.signingPublicKey)] = index
            }
        }
        return membersById().keys.filterTo(LinkedHashSet()) { id ->
            (lastAddIndex[id] ?: Int.MAX_VALUE) < switchMarker
        }
    }

    /** Active members other than this device, as device ids. */
    fun otherMemberIds(): Set<String> = membersById().keys -
        DeviceIds.fromPublicKey(deviceKeys().identity.signingPublicKey)

    /**
     * Raises the membership log to rules version 2 and rotates the calendar key,
     * when this device is the log's founder (the device of its first entry).
     *
     * Returns true when raised; false when there is no log or key ring, this
     * device is not the founder, the rules are already raised, or the log cannot
     * be extended. The new log is fully built before anything is stored.
     */
    fun raiseRulesIfFounder(): Boolean = identityLock.withLock {
        val log = membershipLog() ?: return@withLock false
        val own = loadOrCreateDeviceKeys()
        // An empty log has no founder and returns false.
        val founder = log.entries.firstOrNull()?.deviceIdentity ?: return@withLock false
        // Keys are compared by content. Only the device that made the first entry may raise the
        // rules.
        if (!java.util.Arrays.equals(founder.signingPublicKey, own.identity.signingPublicKey)) return@withLock false
        if (log.rulesVersion() >= 2) return@withLock false
        val keys = calendarKeys() ?: return@withLock false
        val newMasterKey = provider.randomBytes(CALENDAR_KEY_BYTES)
        // The rules raise, the rotation and the checkpoint are built in memory, so a failure
        // returns false with nothing stored.
        val newLog = runCatching {
            log.raiseRules(provider, 2, own)
                .rotate(provider, newMasterKey, own)
                .checkpointIfDue(provider, own)
        }.getOrElse { failure ->
            SharingLog.e("Could not move the group to the new membership rules", failure)
            return@withLock false
        }
        preferences.membershipLog = newLog.serialise()
        // The ring takes exactly the key the log rotated to.
        secrets.put("calendite/v2/master-keys", keys.withNextEpoch(newMasterKey).serialise())
        // The retired slot belongs to the key that was current before the rotation.
        retireRelaySlot(RelaySlot.idFor(provider, keys.currentKey), nowMillis())
        true
    }

    /**
     * Active members of the calendar, keyed by device id. A log that cannot be
     * read yields the empty map.
     */
    private fun membersById(): Map<String, DeviceIdentity> = identityLock.withLock {
        // The cache is keyed on the raw stored bytes. A log that fails to parse caches an empty
        // map for those bytes, so it is not parsed again.
        val logBytes = preferences.membershipLog ?: return@withLock emptyMap()
        // Serve the cache only for the exact bytes it was built from.
        val cached = membersCache
        // Byte arrays are compared by content, so a log rewritten with identical bytes still hits
        // the cache.
        if (cached != null && java.util.Arrays.equals(cached.first, logBytes)) return@withLock cached.second
        val members = runCatching { MembershipLog.deserialise(logBytes).activeIdentities(provider) }
            .getOrDefault(emptyList())
            .associateBy { DeviceIds.fromPublicKey(it.signingPublicKey) }
        membersCache = logBytes to members
        members
    }

    /** The stored membership log, decoded. Null when none is stored. */
    fun membershipLog(): MembershipLog? =
        preferences.membershipLog?.let { MembershipLog.deserialise(it) }

    /** The calendar id stored at pairing, or null when not paired. */
    val calendarId: String?
        get() = preferences.calendarId

    /** The first locally stored member name, falling back to the stored partner name. */
    val partnerName: String?
        get() = memberNames().values.firstOrNull() ?: preferences.partnerName

    /** The stored sharing tier, read by current or legacy id; [Tier.Free] when none is recognised. */
    fun sharingTier(): Tier =
        Tier.fromId(preferences.sharingTier) ?: legacySharingTier(preferences.sharingTier) ?: Tier.Free

    /** Stores the sharing tier. */
    fun setSharingTier(tier: Tier) {
        preferences.sharingTier = tier.id
    }

    /** The relay base URL this device uses, or null until one is stored. */
    var relayBaseUrl: String?
        get() = preferences.relayBaseUrl
        set(value) {
            preferences.relayBaseUrl = value
        }

    /** See [SharingPreferences.syncServerChosenExplicitly]. */
    var syncServerChosenExplicitly: Boolean
        get() = preferences.syncServerChosenExplicitly
        set(value) {
            preferences.syncServerChosenExplicitly = value
        }

    /**
     * A [PeerAckLedger] over the persisted peer-ack marks. The lambdas defer to
     * the live preference, so the ledger sees marks recorded earlier.
     */
    fun peerAckLedger(ownLane: String): PeerAckLedger = PeerAckLedger(
        ownLane = ownLane,
        load = { PeerAckLedger.decode(preferences.partnerAckedMarks) },
        save = { preferences.partnerAckedMarks = PeerAckLedger.encode(it) },
    )

    /**
     * The calendar's [SyncEngine], rehydrated from persisted state — or null
     * when this device holds no calendar keys yet.
     */
    fun syncEngine(laneStore: LaneStore, freshness: FreshnessStore = InMemoryFreshnessStore()): SyncEngine? {
        // deviceKeys() may generate and store an identity when none is held.
        val keys = calendarKeys() ?: return null
        val ownKeys = deviceKeys()
        return SyncEngine(
            provider = provider,
            keys = keys,
            deviceId = DeviceIds.fromPublicKey(ownKeys.identity.signingPublicKey),
            store = laneStore,
            freshness = freshness,
            calendarKeys = calendarKeyring(),
            self = ownKeys,
            identityOf = ::memberIdentity,
            onKeyringChanged = ::storeCalendarKeyring,
        ).also { it.rehydrate() }
    }

    /**
     * Discards this calendar membership's material (keys, log, names, id),
     * returning the store to the un-paired state. The device identity is kept.
     */
    fun clearPairing() {
        // The co-devices' web unlock keys go too.
        for (id in coDeviceIds()) secrets.remove(SecretAlias.webUnlockKey(id))
        // The device identity secrets, ownName and ownNameAsked are not touched here.
        secrets.remove("calendite/v2/master-keys")
        secrets.remove("calendite/v1/calendar-keyring")
        preferences.calendarId = null
        preferences.membershipLog = null
        preferences.partnerName = null
        preferences.memberNames = null
        preferences.ownNameSaidAt = null
        preferences.memberLastSeen = null
        preferences.retiredRelaySlots = null
        preferences.coDeviceIds = null
        preferences.linkedDevices = null
        preferences.relayRemoval = null
    }
}
