/*
 * Checks OwnDevicesMove.run, which moves a people calendar whose only other members are one's own
 * browsers into the own-devices calendar. Phone puts both calendars over the same sealed secrets
 * and preferences: OwnDevicesSecretStore wraps the people secrets, and OwnDevicesPreferences gets
 * its own in-memory preferences plus the people ones. The tests capture the keys, keyring, unlock
 * keys and link notes before the move and find them only on the own-devices side afterwards. They
 * also check that a second run, a calendar shared with a person, a half-done move under other
 * keys, and an own-devices calendar already in use are each left alone.
 */
package com.ralrazo.sharing.storage

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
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

class OwnDevicesMoveTest {
    private val provider = TestDevices.provider

    /** A phone holding the people calendar and, beside it, room for its own-devices calendar. */
    private class Phone {
        val secrets = SealedSecretStore(SealedStore(TestDevices.provider, TestDevices.provider.randomBytes(32), InMemoryKeyValueStorage(), "secrets"))
        val preferences = InMemorySharingPreferences()
        /**
         * The own-devices secrets wrap the same store as the people side, so the move works inside
         * one store.
         */
        val ownSecrets = OwnDevicesSecretStore(secrets)
        /**
         * The own-devices preferences get the people preferences as well; the device identity
         * matches on both sides after the move.
         */
        val ownPreferences = OwnDevicesPreferences(InMemorySharingPreferences(), preferences)
        val people = SharedCalendarStore(TestDevices.provider, secrets, preferences)
        val devices = SharedCalendarStore(TestDevices.provider, ownSecrets, ownPreferences)

        fun move() = OwnDevicesMove.run(TestDevices.provider, secrets, preferences, ownSecrets, ownPreferences)
    }

    /** Pairs [phone]'s people calendar with [others], the first [linked] of them its own browsers. */
    private fun pair(phone: Phone, others: List<SharedCalendarStore>, linked: Int) {
        val keys = phone.people.deviceKeys()
        var log = MembershipLog.found(provider, keys)
        for (other in others) log = log.add(provider, other.deviceKeys().identity, keys)
        phone.people.savePairing("cal-people", provider.randomBytes(32), log, memberId(phone.people), null)
        for (browser in others.take(linked)) {
            phone.people.markCoDevice(memberId(browser))
            phone.people.storeWebUnlockKey(memberId(browser), provider.randomBytes(32))
            phone.people.noteLinked(memberId(browser), "install-" + memberId(browser).take(4), atMillis = 7)
        }
    }

    @Test
    fun `a people calendar used only by one's own browsers moves to the own-devices calendar`() {
        val phone = Phone()
        val browsers = List(2) { TestDevices.store() }
        pair(phone, browsers, linked = 2)
        // Everything is captured before the move, to compare with the own-devices side afterwards.
        val identity = phone.people.deviceKeys().identity.serialise()
        val masterKey = phone.people.masterKey()!!
        val unlockKeys = browsers.map { phone.people.webUnlockKey(memberId(it))!! }
        val notes = phone.people.linkedDeviceNotes()
        val keyring = phone.people.startCalendarKeys().serialise()

        phone.move()
        assertTrue(phone.devices.isPaired())
        assertFalse(phone.people.isPaired())
        assertEquals("cal-people", phone.devices.calendarId)
        assertContentEquals(masterKey, phone.devices.masterKey())
        assertContentEquals(keyring, phone.devices.calendarKeyring()!!.serialise())
        // The people side loses its keyring as well as its pairing, so no key is left in two
        // places.
        assertNull(phone.people.calendarKeyring())
        assertEquals(browsers.map(::memberId).toSet(), phone.devices.activeCoDevices())
        assertEquals(notes, phone.devices.linkedDeviceNotes())
        browsers.forEachIndexed { i, browser ->
            assertContentEquals(unlockKeys[i], phone.devices.webUnlockKey(memberId(browser)))
            assertNull(phone.people.webUnlockKey(memberId(browser)))
        }
        assertContentEquals(identity, phone.devices.deviceKeys().identity.serialise())

        // Run again, it finds nothing left to move.
        phone.move()
        assertTrue(phone.devices.isPaired())
        assertContentEquals(masterKey, phone.devices.masterKey())

        // A calendar shared with a person as well stays where it is.
        val sharing = Phone()
        // Two members with only the first linked: the second is a person, so the move leaves the
        // calendar in place.
        pair(sharing, listOf(TestDevices.store(), TestDevices.store()), linked = 1)
        sharing.move()
        assertTrue(sharing.people.isPaired())
        assertFalse(sharing.devices.isPaired())
    }

    @Test
    fun `a move cut short is finished only when both sides hold the same keys`() {
        val phone = Phone()
        pair(phone, listOf(TestDevices.store()), linked = 1)
        // Copied, id written, but the people side never cleared, and under another key.
        phone.ownPreferences.calendarId = "cal-people"
        phone.ownSecrets.put("calendite/v2/master-keys", EpochKeys.founding(provider.randomBytes(32)).serialise())
        phone.move()
        assertTrue(phone.people.isPaired())
        // With the same keys the move is finished.
        phone.ownSecrets.put("calendite/v2/master-keys", phone.secrets.get("calendite/v2/master-keys")!!)
        phone.move()
        assertFalse(phone.people.isPaired())
        assertTrue(phone.devices.isPaired())

        // An own-devices calendar already in use under another id is never overwritten.
        val busy = Phone()
        pair(busy, listOf(TestDevices.store()), linked = 1)
        // The own side is already paired under another id, so the run changes neither side.
        busy.ownPreferences.calendarId = "cal-own"
        busy.move()
        assertTrue(busy.people.isPaired())
        assertEquals("cal-own", busy.devices.calendarId)
    }
}
