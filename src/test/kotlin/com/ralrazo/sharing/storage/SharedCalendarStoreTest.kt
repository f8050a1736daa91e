/*
 * Checks SharedCalendarStore over sealed secrets and preferences: the device identity and pairing
 * outlast a reopen, and clearPairing keeps only the identity and own name. It also covers member
 * removal, which rotates the calendar key and retires the old relay slot. Other stores catch up
 * through reconcileMembershipLog, which adopts a longer log and its keys, refuses older ones, and
 * on a fork lets the losing side carry its removal over. Device reopens a store on the same
 * secrets and preferences, as after a restart, and TestDevices.group gives stores already paired
 * with each other.
 */
package com.ralrazo.sharing.storage

import com.ralrazo.entitlements.Tier
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedSecretStore
import com.ralrazo.sharing.storage.sealed.SealedStore
import org.junit.jupiter.api.Test
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.membership.MembershipLog
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SharedCalendarStoreTest {
    private val provider = TestDevices.provider

    /** One device's storage, reopened as the app reopens it after a restart. */
    private class Device {
        val secrets = SealedSecretStore(SealedStore(TestDevices.provider, TestDevices.provider.randomBytes(32), InMemoryKeyValueStorage(), "secrets"))
        val preferences = InMemorySharingPreferences()
        /**
         * Each call builds a new store over the same secrets and preferences, so only what was
         * persisted survives.
         */
        fun open() = SharedCalendarStore(TestDevices.provider, secrets, preferences)
    }

    @Test
    fun `a device keeps its identity and its calendar across a restart`() {
        val device = Device()
        val store = device.open()
        val identity = store.deviceKeys().identity.serialise()
        // A second read returns the same identity, so it is created once and then kept.
        assertContentEquals(identity, store.deviceKeys().identity.serialise())
        assertFalse(store.isPaired())

        val partner = TestDevices.store()
        // The partner founds the log and adds this store, so the store's only other member is the
        // partner.
        val log = MembershipLog.found(provider, partner.deviceKeys()).add(provider, store.deviceKeys().identity, partner.deviceKeys())
        val masterKey = provider.randomBytes(32)
        store.savePairing("cal-1", masterKey, log, memberId(partner), "Sam")
        // Surrounding spaces are trimmed: reading the name back gives Alex.
        store.ownName = "  Alex  "
        store.setSharingTier(Tier.Duo)
        store.relayBaseUrl = "https://relay.example.test"

        val reopened = device.open()
        assertContentEquals(identity, reopened.deviceKeys().identity.serialise())
        assertTrue(reopened.isPaired())
        assertEquals("cal-1", reopened.calendarId)
        assertContentEquals(masterKey, reopened.masterKey())
        assertEquals(mapOf(memberId(partner) to "Sam"), reopened.memberNames())
        assertEquals(setOf(memberId(partner)), reopened.otherActiveMembers())
        assertEquals("Alex", reopened.ownName)
        assertEquals(Tier.Duo, reopened.sharingTier())
        assertEquals("https://relay.example.test", reopened.relayBaseUrl)
        // A blank name is no name.
        reopened.ownName = "   "
        assertNull(reopened.ownName)
    }

    @Test
    fun `pairing keeps a held ring, and clearing it keeps only the identity`() {
        val (store, partner) = TestDevices.group(2)
        val ring = store.calendarKeys()!!
        val log = store.membershipLog()!!
        // A repeated pairing refreshes the id and the log but keeps the ring.
        store.savePairing("cal-2", provider.randomBytes(32), log, memberId(partner), null)
        assertEquals("cal-2", store.calendarId)
        assertContentEquals(ring.serialise(), store.calendarKeys()!!.serialise())
        // A ring handed over by a ceremony is adopted whole on a fresh device.
        val handed = EpochKeys.founding(provider.randomBytes(32)).withNextEpoch(provider.randomBytes(32))
        val joiner = TestDevices.store()
        joiner.savePairing("cal-3", provider.randomBytes(32), log, memberId(store), null, handed)
        assertEquals(listOf(0, 1), joiner.calendarKeys()!!.epochs)
        assertContentEquals(handed.currentKey, joiner.masterKey())

        store.ownName = "Alex"
        store.markCoDevice(memberId(partner))
        store.storeWebUnlockKey(memberId(partner), provider.randomBytes(32))
        store.setMemberName(memberId(partner), "Tablet")
        val identity = store.deviceKeys().identity.serialise()
        // Clearing drops the keyring, unlock keys, member names and co-device marks, but keeps the
        // own name and the identity.
        store.clearPairing()
        assertFalse(store.isPaired())
        assertNull(store.calendarKeys())
        assertNull(store.webUnlockKey(memberId(partner)))
        assertTrue(store.memberNames().isEmpty() && store.coDeviceIds().isEmpty())
        assertEquals("Alex", store.ownName)
        assertContentEquals(identity, store.deviceKeys().identity.serialise())
    }

    @Test
    fun `an identity missing a piece or unreadable is replaced, and tiers read by old ids`() {
        val device = Device()
        val first = device.open().deviceKeys().identity.serialise()
        // Removing one stored piece of the identity makes the next open create a new one.
        device.secrets.remove("calendite/v1/device-xwing")
        val second = device.open().deviceKeys().identity.serialise()
        assertFalse(first.contentEquals(second))
        // Preference bytes that cannot be read as an identity are replaced too.
        device.preferences.deviceIdentity = byteArrayOf(1, 2, 3)
        assertFalse(second.contentEquals(device.open().deviceKeys().identity.serialise()))

        val store = device.open()
        assertEquals(Tier.Free, store.sharingTier())
        // A stored tier id is mapped on read: couples reads as Duo, and an id the store does not
        // know reads as Free.
        device.preferences.sharingTier = "couples"
        assertEquals(Tier.Duo, store.sharingTier())
        device.preferences.sharingTier = "platinum"
        assertEquals(Tier.Free, store.sharingTier())
    }

    @Test
    fun `removing a member rotates the key, retires the slot and the others converge`() {
        val (founder, member, tablet) = TestDevices.group(3)
        val tabletId = memberId(tablet)
        founder.markCoDevice(tabletId)
        founder.storeWebUnlockKey(tabletId, provider.randomBytes(32))
        founder.setMemberName(tabletId, "Old tablet")
        // The clock is fixed at 42, so the retired slot is stamped with 42; the seen time of 5 is
        // there to show it is cleared.
        founder.markMemberSeen(tabletId, 5)
        founder.nowMillis = { 42L }
        val oldKey = founder.masterKey()!!
        val oldLog = founder.membershipLog()!!

        // An id that is no member changes nothing.
        assertFalse(founder.removeMember("00ff"))
        assertContentEquals(oldLog.serialise(), founder.membershipLog()!!.serialise())

        // Removal moves the key to epoch 1 and keeps the old key at index 0. It retires the old
        // key's slot at time 42 and forgets the tablet's unlock key, co-device mark, name and seen
        // time.
        assertTrue(founder.removeMember(tabletId))
        assertEquals(1, founder.calendarKeys()!!.current)
        assertContentEquals(oldKey, founder.calendarKeys()!![0])
        assertEquals(mapOf(RelaySlot.idFor(provider, oldKey) to 42L), founder.retiredRelaySlots())
        assertEquals(setOf(memberId(member)), founder.otherActiveMembers())
        assertNull(founder.webUnlockKey(tabletId))
        assertTrue(tabletId !in founder.coDeviceIds() && tabletId !in founder.memberNames() && tabletId !in founder.memberLastSeen())

        // The other member adopts the longer log and with it the rotated key; an older log is refused.
        val outcome = member.reconcileMembershipLog(founder.membershipLog()!!)
        assertTrue(outcome.adopted && !outcome.forked)
        assertContentEquals(founder.masterKey(), member.masterKey())
        // An older log, the same log, or an old log offered to an unrelated store is never
        // adopted.
        assertFalse(founder.reconcileMembershipLog(oldLog).adopted)
        assertFalse(founder.adoptLongerMembershipLog(founder.membershipLog()!!))
        assertFalse(TestDevices.store().reconcileMembershipLog(oldLog).adopted)

        // Forgetting the retired slot empties the list, since it was the only one.
        founder.forgetRetiredRelaySlot(RelaySlot.idFor(provider, oldKey))
        assertTrue(founder.retiredRelaySlots().isEmpty())
    }

    @Test
    fun `concurrent removals fork, the losing branch resolves and both converge`() {
        // Four members: a removes c while b removes d, each on its own branch of the log.
        val (a, b, c, d) = TestDevices.group(4)
        assertTrue(a.removeMember(memberId(c)))
        assertTrue(b.removeMember(memberId(d)))
        val (logA, logB) = a.membershipLog()!! to b.membershipLog()!!
        val fromA = b.reconcileMembershipLog(logA)
        val fromB = a.reconcileMembershipLog(logB)
        // Exactly one side loses the fork; it carries its removal over onto the winning branch.
        assertTrue(fromA.adopted != fromB.adopted)
        // When b adopts a's log, b lost the fork; otherwise a lost it.
        val (loser, winner, outcome) = if (fromA.adopted) Triple(b, a, fromA) else Triple(a, b, fromB)
        assertTrue(outcome.forked)
        // The loser's outcome reports a fork and names the member the winning branch removed, now
        // revoked on the losing side too.
        assertEquals(listOf(memberId(if (winner === a) c else d)), outcome.revoked)
        // The winner adopts the loser's log, which now carries both removals, so a and b end with
        // only each other and the same key.
        assertTrue(winner.reconcileMembershipLog(loser.membershipLog()!!).adopted)
        assertEquals(setOf(memberId(b)), a.otherActiveMembers())
        assertEquals(setOf(memberId(a)), b.otherActiveMembers())
        assertContentEquals(a.masterKey(), b.masterKey())
    }

    @Test
    fun `only the founder raises the rules, once, and newcomers then get the current key alone`() {
        val (founder, member, leaver) = TestDevices.group(3)
        assertTrue(founder.removeMember(memberId(leaver)))
        // After one removal, a newcomer is given both epochs, 0 and 1.
        assertEquals(listOf(0, 1), founder.keysForANewcomer()!!.epochs)
        assertFalse(member.raiseRulesIfFounder())
        val before = founder.calendarKeys()!!
        // Only the founder may raise the rules, and only once. Doing so adds epoch 2 and retires
        // the slot of the epoch-1 key, and from then on a newcomer is given epoch 2 alone.
        assertTrue(founder.raiseRulesIfFounder())
        assertFalse(founder.raiseRulesIfFounder())
        assertTrue(founder.onAnyMemberRules())
        assertEquals(listOf(0, 1, 2), founder.calendarKeys()!!.epochs)
        assertEquals(listOf(2), founder.keysForANewcomer()!!.epochs)
        assertTrue(RelaySlot.idFor(provider, before.currentKey) in founder.retiredRelaySlots())
        // A member behind by both changes takes both rotated keys at once.
        assertTrue(member.reconcileMembershipLog(founder.membershipLog()!!).adopted)
        assertTrue(member.onAnyMemberRules())
        assertContentEquals(founder.calendarKeys()!!.serialise(), member.calendarKeys()!!.serialise())
    }
}
