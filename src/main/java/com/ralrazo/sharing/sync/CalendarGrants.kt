package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlin.io.encoding.Base64
import org.layeredencryption.CryptoProvider
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.WrappedKeys
import org.layeredencryption.suite.SuiteRegistry

/**
 * Handing a device this calendar's key through a record in the shared log.
 *
 * The record is keyed to both ends: its id names the owner, the recipient
 * and the epoch.
 */
object CalendarGrants {
    /** Prefix of every grant record's series id. */
    private const val PREFIX = "calendar-grant:"

    /** The record a grant from [owner] to [recipient] is published under. */
    fun recordId(owner: String, recipient: String, epoch: Int): String =
        "$PREFIX$owner:$recipient:$epoch"

    /**
     * The fields of the record that grants [key] to [recipientIdentity].
     *
     * The key is wrapped for that device alone and rides in
     * [SharedField.CALENDAR_GRANT]; recipient and epoch live in the id.
     */
    fun fields(
        provider: CryptoProvider,
        recipientIdentity: DeviceIdentity,
        key: ByteArray,
    ): Map<SharedField, SharedValue> {
        // The suite comes from the recipient's identity, so the wrap uses the suite that device
        // opens with.
        val suite = SuiteRegistry.require(recipientIdentity.suiteId)
        // Only this one device is listed, so no other member can unwrap the key.
        val wrapped = WrappedKeys.wrapFor(provider, suite, listOf(recipientIdentity), key)
        return mapOf(
            SharedField.RELATION to SharedValue.Text("CALENDAR_GRANT"),
            SharedField.CALENDAR_GRANT to SharedValue.Text(Base64.encode(wrapped)),
        )
    }

    /** A grant read back from the log, its key still wrapped. */
    data class Grant(val owner: String, val recipient: String, val epoch: Int, val wrapped: ByteArray)

    /**
     * The grant this op records, if it is a live, well-formed one.
     *
     * Returns null for everything else in the log, so callers can map over
     * the whole log.
     */
    fun of(op: SyncOp): Grant? {
        /**
         * A deleted grant counts as absent even if its fields are still present.
         */
        if (!op.seriesId.startsWith(PREFIX) || op.deleted) return null
        /**
         * Exactly three parts are required, so an owner or recipient that itself holds a ':' makes
         * the record unreadable and it is skipped.
         */
        val parts = op.seriesId.removePrefix(PREFIX).split(":")
        if (parts.size != 3) return null
        /**
         * A non-numeric epoch makes the whole record unreadable rather than defaulting.
         */
        val epoch = parts[2].toIntOrNull() ?: return null
        /**
         * A missing field, or one that is not text, yields null.
         */
        val wrapped = (op.fields[SharedField.CALENDAR_GRANT] as? SharedValue.Text)?.value ?: return null
        /**
         * Bad Base64 is caught and turned into null, so one malformed record cannot break a pass
         * over the log.
         */
        return Grant(
            owner = parts[0],
            recipient = parts[1],
            epoch = epoch,
            wrapped = runCatching { Base64.decode(wrapped) }.getOrNull() ?: return null,
        )
    }

    /** Whether [op] belongs to grant traffic. */
    fun isGrant(op: SyncOp): Boolean = op.seriesId.startsWith(PREFIX)

    /**
     * Whether [op] may be published from [laneOwner]'s lane.
     *
     * A grant names who it is from, so it may only travel on that owner's lane.
     */
    fun mayWrite(laneOwner: String, op: SyncOp): Boolean =
        !isGrant(op) || op.seriesId.startsWith("$PREFIX$laneOwner:")

    /** Every device to which [owner] has handed their key. */
    fun recipientsOf(state: SyncState, owner: String): Set<String> =
        state.records().mapNotNullTo(LinkedHashSet()) { recipientIn(it.seriesId, owner) }

    /**
     * Whether [owner] has already handed [recipient] the key for [epoch].
     *
     * The record id carries both, so the log itself knows who was granted to.
     */
    fun hasGranted(state: SyncState, owner: String, recipient: String, epoch: Int): Boolean =
        state.record(recordId(owner, recipient, epoch)) != null

    /** Every grant [owner] has handed out, whatever it was handed to. */
    fun recordIdsBy(state: SyncState, owner: String): Set<String> =
        state.records().mapNotNullTo(LinkedHashSet()) { record ->
            record.seriesId.takeIf { recipientIn(it, owner) != null }
        }

    /** Every grant [owner] has handed [recipient], whatever the epoch. */
    fun recordIdsTo(state: SyncState, owner: String, recipient: String): List<String> =
        state.records()
            .map { it.seriesId }
            .filter { recipientIn(it, owner) == recipient }

    /**
     * The split runs over the whole id, prefix included, so index 0 is "calendar-grant", 1 the
     * owner and 2 the recipient: "calendar-grant:alice:bob:3" gives "bob".
     */
    private fun recipientIn(recordId: String, owner: String): String? =
        recordId.takeIf { it.startsWith("$PREFIX$owner:") }
            ?.split(":")
            ?.getOrNull(2)

    /** Opens the key in [grant], or null if [self] cannot open it. */
    fun open(provider: CryptoProvider, grant: Grant, self: DeviceKeys): ByteArray? =
        WrappedKeys.unwrapFor(
            provider,
            SuiteRegistry.require(self.identity.suiteId),
            grant.wrapped,
            self,
        )
}
