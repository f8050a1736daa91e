// Stand-in for the outside library's org.layeredencryption.membership.MembershipLog: a calendar
// group's membership as an append-only log. Each entry is signed with HybridSignature by an active
// member and chained to the one before by its SHA-256 hash; the founder's self-signed ADD opens
// it. Key rotations (every REMOVE and ROTATE) carry the new calendar key wrapped for the members
// left, the k-th of them being epoch k. Two logs that forked are reconciled three ways: the
// longer branch prevails and the other's removals and rules are carried over onto it; members the
// other branch added are not, and are reported as lost.
package org.layeredencryption.membership

import java.nio.ByteBuffer
import org.layeredencryption.CryptoException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.FrameReader
import org.layeredencryption.FrameWriter
import org.layeredencryption.HybridSignature
import org.layeredencryption.KeyPair
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.suite.SuiteRegistry
import org.layeredencryption.toHexString

/** What an entry does. The order is part of the stored format. */
enum class MembershipOp { ADD, REMOVE, ROTATE, RULES, CHECKPOINT }

/** A group's signed, hash-chained membership log; immutable, each change returns a longer log. */
class MembershipLog private constructor(
    /** Oldest first; the first entry is the founder's. */
    val entries: List<Entry>,
) {
    /**
     * One signed step. [deviceIdentity] is the member added or removed, or the signer itself for
     * the other ops; [signerPublicKey] is null when the entry is signed by that same device.
     */
    class Entry internal constructor(
        val op: MembershipOp,
        val deviceIdentity: DeviceIdentity,
        val signerPublicKey: ByteArray?,
        /** The wrapped new key (REMOVE, ROTATE), the rules version (RULES) or the members digest (CHECKPOINT). */
        internal val payload: ByteArray,
        internal val previousHash: ByteArray,
        internal val signature: ByteArray,
    ) {
        internal val signerKey: ByteArray get() = signerPublicKey ?: deviceIdentity.signingPublicKey
        internal val rotates: Boolean get() = op == MembershipOp.REMOVE || op == MembershipOp.ROTATE

        internal fun signedBytes(): ByteArray = ENTRY_LABEL + body().toByteArray()

        internal fun encoded(): ByteArray = body().putBytes(signature).toByteArray()

        private fun body(): FrameWriter = FrameWriter()
            .putByte(op.ordinal)
            .putBytes(deviceIdentity.serialise())
            .putBytes(signerPublicKey ?: ByteArray(0))
            .putBytes(payload)
            .putBytes(previousHash)
    }

    fun serialise(): ByteArray =
        entries.fold(FrameWriter().putByte(FORMAT)) { out, entry -> out.putBytes(entry.encoded()) }.toByteArray()

    /** Checks the hash chain, every signature and the membership rules, entry by entry. */
    fun verify(provider: CryptoProvider): MembershipVerification = try {
        MembershipVerification.Valid(replay(provider).active.keys.toSet())
    } catch (e: CryptoException) {
        MembershipVerification.Invalid(e.message ?: "invalid")
    }

    /** The active members in the order they joined; empty for a log that does not verify. */
    fun activeIdentities(provider: CryptoProvider): List<DeviceIdentity> =
        runCatching { replay(provider).active.values.toList() }.getOrDefault(emptyList())

    /** A log whose next entry adds [member], signed by the active member [signer]. */
    fun add(provider: CryptoProvider, member: DeviceIdentity, signer: DeviceKeys): MembershipLog =
        append(provider, MembershipOp.ADD, member, signer.signingKeyPair, ByteArray(0))

    /** Removes the active [member] and rotates to [newMasterKey], wrapped for the members left. */
    fun revoke(provider: CryptoProvider, member: DeviceIdentity, newMasterKey: ByteArray, signer: KeyPair): MembershipLog {
        val state = replay(provider)
        val left = state.active.values.filterNot { it.signingPublicKey.contentEquals(member.signingPublicKey) }
        val wrapped = WrappedKeys.wrapFor(provider, SuiteRegistry.require(member.suiteId), left, newMasterKey)
        return append(provider, MembershipOp.REMOVE, member, signer, wrapped, state)
    }

    /** Rotates to [newMasterKey], wrapped for every active member. */
    fun rotate(provider: CryptoProvider, newMasterKey: ByteArray, signer: DeviceKeys): MembershipLog {
        val state = replay(provider)
        val suite = SuiteRegistry.require(signer.identity.suiteId)
        val wrapped = WrappedKeys.wrapFor(provider, suite, state.active.values.toList(), newMasterKey)
        return append(provider, MembershipOp.ROTATE, signer.identity, signer.signingKeyPair, wrapped, state)
    }

    /** Moves the log to rules [version], which must be higher than the current one. */
    fun raiseRules(provider: CryptoProvider, version: Int, signer: DeviceKeys): MembershipLog =
        append(provider, MembershipOp.RULES, signer.identity, signer.signingKeyPair, ByteBuffer.allocate(4).putInt(version).array())

    /** The rules version of the latest RULES entry, 1 when there is none. */
    fun rulesVersion(): Int =
        entries.lastOrNull { it.op == MembershipOp.RULES }?.let { ByteBuffer.wrap(it.payload).int } ?: 1

    /**
     * Appends a CHECKPOINT, a signed digest of the active members, once [CHECKPOINT_EVERY]
     * entries have followed the last one (or the start); otherwise returns this log.
     */
    fun checkpointIfDue(provider: CryptoProvider, signer: DeviceKeys): MembershipLog {
        val state = replay(provider)
        if (state.sinceCheckpoint < CHECKPOINT_EVERY) return this
        return append(provider, MembershipOp.CHECKPOINT, signer.identity, signer.signingKeyPair, state.digest(), state)
    }

    /** The rotated keys [self] can unwrap, by epoch: the k-th rotation is epoch k. Empty when the log does not verify. */
    fun rotatedKeysByEpoch(provider: CryptoProvider, self: DeviceKeys): Map<Int, ByteArray> {
        if (verify(provider) !is MembershipVerification.Valid) return emptyMap()
        val suite = SuiteRegistry.require(self.identity.suiteId)
        return entries.filter { it.rotates }.withIndex()
            .mapNotNull { (index, entry) -> WrappedKeys.unwrapFor(provider, suite, entry.payload, self)?.let { index + 1 to it } }
            .toMap()
    }

    /**
     * Relates [candidate] to this log and, when they forked and this branch loses, builds the
     * log that resolves the fork, signed by [self].
     *
     * The branch with more entries after the shared part prevails, a tie going to the lower hash
     * of its first entry after it, so both sides agree on the winner. Only the losing side
     * resolves: it takes the winning branch and carries its own branch over, removing again its
     * removed members still there, raising the rules it raised, and rotating past the epochs it
     * holds when its branch rotated or a removal was carried over. Members its branch added that
     * are missing there are not added again but reported as lost. The result extends the winning
     * branch, which adopts it as [Reconciliation.TheyExtendUs].
     */
    fun resolveFork(provider: CryptoProvider, candidate: MembershipLog, self: DeviceKeys): ForkResolution {
        val ours = entries
        val theirs = candidate.entries
        var shared = 0
        while (shared < ours.size && shared < theirs.size &&
            ours[shared].encoded().contentEquals(theirs[shared].encoded())
        ) shared++
        if (shared == theirs.size) return ForkResolution.NotForked(Reconciliation.NothingNew)
        if (shared == 0) return ForkResolution.NotForked(Reconciliation.Unrelated)
        if (candidate.verify(provider) !is MembershipVerification.Valid) {
            return ForkResolution.NotForked(Reconciliation.InvalidBranch)
        }
        if (shared == ours.size) return ForkResolution.NotForked(Reconciliation.TheyExtendUs)
        val ourBranch = ours.subList(shared, ours.size)
        val theirsWin = theirs.size - shared > ourBranch.size || (theirs.size - shared == ourBranch.size &&
            java.util.Arrays.compareUnsigned(provider.sha256(theirs[shared].encoded()), provider.sha256(ourBranch[0].encoded())) < 0)
        if (!theirsWin) return ForkResolution.NotForked(Reconciliation.OurBranchWins)

        val ourActive = replay(provider).active
        val winnerActive = candidate.replay(provider).active
        val selfHex = self.identity.signingPublicKey.toHexString()
        if (selfHex !in winnerActive || selfHex !in ourActive) return ForkResolution.ResolverExcluded
        val addedHere = ourBranch.filter { it.op == MembershipOp.ADD }.map { it.deviceIdentity.signingPublicKey.toHexString() }
        val removedHere = ourBranch.filter { it.op == MembershipOp.REMOVE }.map { it.deviceIdentity.signingPublicKey.toHexString() }
        // Members this branch added are not carried over: they are reported as lost and must join again.
        val lost = (ourActive.keys - winnerActive.keys).filter { it in addedHere }
        val remove = (winnerActive.keys - ourActive.keys).filter { it in removedHere }

        var resolved = candidate
        if (rulesVersion() > resolved.rulesVersion()) resolved = resolved.raiseRules(provider, rulesVersion(), self)
        var newKey: ByteArray? = null
        for (member in remove) {
            newKey = provider.randomBytes(32)
            resolved = resolved.revoke(provider, winnerActive.getValue(member), newKey, self.signingKeyPair)
        }
        // Devices on this branch hold keys up to its own rotation count, and adopt only later epochs.
        val rotateCount = { log: MembershipLog -> log.entries.count { it.rotates } }
        val needsKey = remove.isNotEmpty() || ourBranch.any { it.rotates }
        while (needsKey && (newKey == null || rotateCount(resolved) <= rotateCount(this))) {
            newKey = provider.randomBytes(32)
            resolved = resolved.rotate(provider, newKey, self)
        }
        resolved = resolved.checkpointIfDue(provider, self)
        val resolvedActive = resolved.replay(provider).active.keys
        return ForkResolution.Resolved(resolved, newKey, ourActive.keys - resolvedActive - lost.toSet(), lost)
    }

    /** The membership state after each entry, built by taking the entries in order. */
    private class State(private val provider: CryptoProvider) {
        /** Active members by lowercase hex signing key, in joining order. */
        val active = LinkedHashMap<String, DeviceIdentity>()
        var rules = 1
        var sinceCheckpoint = 0

        /** Hash of the last entry taken; empty before the first. */
        var head = ByteArray(0)

        fun digest(): ByteArray =
            provider.sha256(active.keys.sorted().fold(FrameWriter()) { out, key -> out.putBytes(key.encodeToByteArray()) }.toByteArray())

        /** Takes [entry] as the next one, or throws CryptoException when the rules refuse it. */
        fun take(entry: Entry) {
            fun refuse(why: String): Nothing = throw CryptoException("Membership log refused: $why")
            if (!entry.previousHash.contentEquals(head)) refuse("the hash chain is broken")
            val signer = entry.signerKey.toHexString()
            if (head.isEmpty()) {
                if (entry.op != MembershipOp.ADD || entry.signerPublicKey != null) refuse("the first entry must be the founder's own ADD")
            } else if (signer !in active) {
                refuse("signed by a device that is not an active member")
            }
            if (!HybridSignature.verify(provider, entry.signerKey, entry.signedBytes(), entry.signature)) refuse("a bad signature")
            val subject = entry.deviceIdentity.signingPublicKey.toHexString()
            when (entry.op) {
                MembershipOp.ADD -> {
                    if (subject in active) refuse("the device is already a member")
                    if (!entry.deviceIdentity.verifyBinding(provider)) refuse("the device identity's binding is invalid")
                    active[subject] = entry.deviceIdentity
                }
                MembershipOp.REMOVE -> if (active.remove(subject) == null) refuse("the device is not an active member")
                MembershipOp.ROTATE -> Unit
                MembershipOp.RULES -> {
                    val version = ByteBuffer.wrap(entry.payload).int
                    if (version <= rules) refuse("rules version $version is not above $rules")
                    rules = version
                }
                MembershipOp.CHECKPOINT -> if (!entry.payload.contentEquals(digest())) refuse("the checkpoint does not match the members")
            }
            sinceCheckpoint = if (entry.op == MembershipOp.CHECKPOINT) 0 else sinceCheckpoint + 1
            head = provider.sha256(entry.encoded())
        }
    }

    /** Replays the whole log; throws CryptoException at the first entry the rules refuse. */
    private fun replay(provider: CryptoProvider): State = State(provider).also { state -> entries.forEach(state::take) }

    /** Signs the next entry with [signer], has [state] take it (which refuses what the rules forbid) and returns the longer log. */
    private fun append(
        provider: CryptoProvider,
        op: MembershipOp,
        subject: DeviceIdentity,
        signer: KeyPair,
        payload: ByteArray,
        state: State = replay(provider),
    ): MembershipLog {
        val signerKey = signer.publicKey.takeUnless { it.contentEquals(subject.signingPublicKey) }
        val unsigned = Entry(op, subject, signerKey, payload, state.head, ByteArray(0))
        val signature = HybridSignature.sign(provider, signer.privateKey, unsigned.signedBytes())
        val entry = Entry(op, subject, signerKey, payload, state.head, signature)
        state.take(entry)
        return MembershipLog(entries + entry)
    }

    companion object {
        private const val FORMAT = 1
        private val ENTRY_LABEL = "layeredencryption/membership-entry/v1".encodeToByteArray()

        /** Entries after which [checkpointIfDue] appends a checkpoint. */
        private const val CHECKPOINT_EVERY = 8

        /** A new log whose one entry is [founder]'s self-signed ADD. */
        fun found(provider: CryptoProvider, founder: DeviceKeys): MembershipLog =
            MembershipLog(emptyList()).append(provider, MembershipOp.ADD, founder.identity, founder.signingKeyPair, ByteArray(0))

        /** Reads a serialised log; throws on malformed input. Nothing is verified here. */
        fun deserialise(bytes: ByteArray): MembershipLog {
            val reader = FrameReader(bytes)
            require(reader.readByte() == FORMAT) { "Not a membership log" }
            val entries = ArrayList<Entry>()
            while (reader.hasRemaining()) entries += decodeEntry(reader.readBytes())
            require(entries.isNotEmpty()) { "An empty membership log" }
            return MembershipLog(entries)
        }

        private fun decodeEntry(bytes: ByteArray): Entry {
            val reader = FrameReader(bytes)
            val op = MembershipOp.entries[reader.readByte()]
            val entry = Entry(
                op = op,
                deviceIdentity = DeviceIdentity.deserialise(reader.readBytes()),
                signerPublicKey = reader.readBytes().takeIf { it.isNotEmpty() },
                payload = reader.readBytes(),
                previousHash = reader.readBytes(),
                signature = reader.readBytes(),
            )
            require(!reader.hasRemaining() && (op != MembershipOp.RULES || entry.payload.size == 4)) { "A malformed membership entry" }
            return entry
        }
    }
}
