/*
 * Tests a key-value store that seals each entry under a root key and a namespace, and the stores
 * built on it: calendar secrets and preferences, sync lanes and the snapshot keeper. The Disk
 * helper owns one in-memory string storage and one root key. Every store it builds reads and
 * writes that same storage, so building a second store over it acts like an app restart. Each test
 * writes through one store, then reopens the storage, reads it under another key, or edits the raw
 * strings to see what reads back.
 */
package com.ralrazo.sharing.storage.sealed

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import com.ralrazo.sharing.snapshot.KeptSnapshot
import com.ralrazo.sharing.snapshot.SealedSnapshotKeeper
import com.ralrazo.sharing.storage.InMemorySharingPreferences
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.SyncException
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import org.junit.jupiter.api.Test
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.envelope.LaneEnvelope
import org.layeredencryption.membership.MembershipLog
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SealedStorageTest {
    private val provider = TestDevices.provider

    /** What the app keeps on disk: string entries, opened under one root key. */
    private class Disk {
        /**
         * The raw string map shared by every store this Disk builds; tests inspect its keys and
         * overwrite its values directly.
         */
        val storage = InMemoryKeyValueStorage()
        /**
         * A store opened with any other 32-byte key finds no readable entries, as the restart test
         * shows with a stranger key.
         */
        val rootKey = TestDevices.provider.randomBytes(32)
        /**
         * The key parameter defaults to the disk's root key; passing another lets a test open the
         * same entries under a wrong key.
         */
        fun sealed(namespace: String, key: ByteArray = rootKey) = SealedStore(TestDevices.provider, key, storage, namespace)
        /**
         * Secrets and preferences live in separate namespaces under one key. Each call builds a
         * new store that keeps nothing in memory, so anything it reads must come from storage.
         */
        fun store(key: ByteArray = rootKey) = SharedCalendarStore(
            TestDevices.provider,
            SealedSecretStore(sealed("secrets", key)),
            SealedSharingPreferences(sealed("prefs", key)),
        )
        /**
         * Lanes are always opened under the root key in the "lanes" namespace, loaded for a single
         * calendar id.
         */
        fun lanes(calendarId: String) = SealedLaneStore.load(calendarId, sealed("lanes"))
    }

    @Test
    fun `a paired device reopens from sealed storage after a restart with its lanes replayed`() {
        val disk = Disk()
        val partner = TestDevices.store()
        val device = disk.store()
        // The partner founds the log and adds this device signed with its own keys, so both are
        // members before pairing.
        val log = MembershipLog.found(provider, partner.deviceKeys()).add(provider, device.deviceKeys().identity, partner.deviceKeys())
        device.savePairing("cal-sealed", provider.randomBytes(32), log, memberId(partner), "Sam")
        // The double bang asserts that a paired store hands back an engine for these lanes.
        val engine = device.syncEngine(disk.lanes("cal-sealed"))!!
        engine.edit("evt-1", mapOf(SharedField.TITLE to SharedValue.Text("Lunch"), SharedField.START_DATE to SharedValue.Date("2026-07-01")))
        engine.edit("evt-2", mapOf(SharedField.TITLE to SharedValue.Text("Dinner")))
        // evt-1 is edited twice, so the replay must apply rows in order to end on "Late lunch" and
        // not "Lunch".
        engine.edit("evt-1", mapOf(SharedField.TITLE to SharedValue.Text("Late lunch")))
        // Nothing on disk names the calendar, a lane or a field in clear.
        assertTrue(disk.storage.keys().all { Regex("(secrets|prefs|lanes)/[0-9a-f]{64}").matches(it) })

        // A second store over the same storage, standing in for the app after a restart.
        val reopened = disk.store()
        assertTrue(reopened.isPaired())
        assertEquals("cal-sealed", reopened.calendarId)
        assertEquals(mapOf(memberId(partner) to "Sam"), reopened.memberNames())
        assertContentEquals(device.deviceKeys().identity.serialise(), reopened.deviceKeys().identity.serialise())
        val replayed = reopened.syncEngine(disk.lanes("cal-sealed"))!!
        assertEquals("Late lunch", replayed.getState().record("evt-1")?.text(SharedField.TITLE))
        assertEquals("Dinner", replayed.getState().record("evt-2")?.text(SharedField.TITLE))
        // Equal digests show the replayed engine rebuilt exactly the state the live engine had.
        assertEquals(engine.stateDigest(), replayed.stateDigest())

        // Under a wrong root key the same disk reads as a device never paired.
        val stranger = disk.store(provider.randomBytes(32))
        assertFalse(stranger.isPaired())
        assertNull(stranger.calendarKeys())
    }

    @Test
    fun `a sealed entry opens only under its own key, name and text`() {
        val disk = Disk()
        val store = disk.sealed("ns")
        store.put("a", "one".encodeToByteArray())
        store.put("b", "two".encodeToByteArray())
        assertEquals("one", store["a"]?.decodeToString())
        // With two entries in the namespace, the first and last raw keys are the two distinct
        // stored names.
        val keyOfA = disk.storage.keys().first()
        val keyOfB = disk.storage.keys().last()
        // Moved under another name, or altered, it reads as nothing, though present.
        disk.storage.set(keyOfB, disk.storage.get(keyOfA)!!)
        assertNull(store["b"])
        // Presence only checks the stored name, so a moved entry still counts as present although
        // it does not open.
        assertTrue("b" in store)
        val text = disk.storage.get(keyOfA)!!
        // Swaps the character at index 10 between 'A' and 'B', so the text always changes while
        // staying valid base64; the altered entry must fail to open.
        disk.storage.set(keyOfA, text.replaceRange(10, 11, if (text[10] == 'A') "B" else "A"))
        assertNull(store["a"])
        // Text that is not base64 at all also reads as null, not as a thrown error.
        disk.storage.set(keyOfA, "not base64 at all!")
        assertNull(store["a"])
        // Wiping a namespace takes its nested ones but not a namespace that only starts alike.
        disk.sealed("ns/inner").put("x", byteArrayOf(1))
        disk.sealed("nsx").put("x", byteArrayOf(2))
        SealedStore.wipe(disk.storage, "ns")
        assertNull(disk.sealed("ns/inner")["x"])
        assertContentEquals(byteArrayOf(2), disk.sealed("nsx")["x"])
        // Four raw entries existed (a and b in "ns", one in "ns/inner", one in "nsx"); only the
        // "nsx" entry is left.
        assertEquals(1, disk.storage.keys().size)
    }

    @Test
    fun `preferences migrate into sealed storage, unset ones included`() {
        val disk = Disk()
        val sealed = SealedSharingPreferences(disk.sealed("prefs"))
        // A value set before migration, so the test can check that copying clears a field the
        // source leaves unset.
        sealed.ownName = "stale"
        val plain = InMemorySharingPreferences().apply {
            calendarId = "cal-1"
            membershipLog = byteArrayOf(1, 2, 3)
            relayBaseUrl = "https://relay.example.test"
            syncServerChosenExplicitly = true
        }
        plain.copyInto(sealed)
        // Read through a new store, so the values must have reached storage and not only a cache.
        val reread = SealedSharingPreferences(disk.sealed("prefs"))
        assertEquals("cal-1", reread.calendarId)
        assertContentEquals(byteArrayOf(1, 2, 3), reread.membershipLog)
        assertEquals("https://relay.example.test", reread.relayBaseUrl)
        assertTrue(reread.syncServerChosenExplicitly)
        assertNull(reread.ownName)
        // And back out: every field comes along.
        val back = InMemorySharingPreferences().also { reread.copyInto(it) }
        assertEquals(listOf("cal-1", "https://relay.example.test"), listOf(back.calendarId, back.relayBaseUrl))
        assertTrue(back.syncServerChosenExplicitly)
    }

    @Test
    fun `lanes reload up to the first missing row, and a failed write leaves nothing behind`() {
        val keys = EpochKeys.founding(provider.randomBytes(32))
        // Each envelope's body is its own sequence number as one byte, sealed under one founding
        // epoch for calendar "cal".
        fun envelope(seq: Int, lane: String = "device-aa") = LaneEnvelope.seal(provider, keys, "cal", lane, seq, byteArrayOf(seq.toByte()))
        val disk = Disk()
        val lanes = disk.lanes("cal")
        for (seq in 0..3) lanes.append(envelope(seq))
        lanes.append(envelope(0, "device-bb"))
        // Sequence 1 on device-aa is already stored, so appendIfNew refuses it and returns false.
        assertFalse(lanes.appendIfNew(envelope(1)))
        // A high-water mark is the next sequence to use: rows 0 through 3 give 4 for device-aa,
        // one row gives 1 for device-bb.
        assertEquals(mapOf("device-aa" to 4, "device-bb" to 1), disk.lanes("cal").highWaterMarks())

        disk.sealed("lanes").remove("lane/device-aa/2")
        // With row 2 gone, reloading stops at the gap: rows 0 and 1 count, row 3 is ignored, so
        // device-aa reads 2.
        assertEquals(mapOf("device-aa" to 2, "device-bb" to 1), disk.lanes("cal").highWaterMarks())
        val reloaded = disk.lanes("cal")
        reloaded.truncate("device-bb")
        // Truncation persists: a fresh load starts device-bb again at sequence 0.
        assertEquals(0, disk.lanes("cal").nextSeq("device-bb"))

        // A disk that takes the row but refuses the index: the append fails, and neither memory
        // nor disk keeps the row.
        var checkedWrites = 0
        // Delegates every call to the real storage but throws on the second setChecked call, the
        // index write after the row.
        val refusing = object : KeyValueStorage by disk.storage {
            override fun setChecked(key: String, value: String) =
                if (++checkedWrites == 2) throw IllegalStateException("disk full") else disk.storage.setChecked(key, value)
        }
        // Same root key and namespace as the Disk, so anything this store writes lands in the
        // shared storage.
        val failing = SealedLaneStore.load("cal", SealedStore(provider, disk.rootKey, refusing, "lanes"))
        // The storage error reaches the caller as a SyncException.
        assertFailsWith<SyncException> { failing.append(envelope(0, "device-cc")) }
        assertEquals(0, failing.nextSeq("device-cc"))
        // Read back through an ordinary store, proving the row written before the failure was
        // taken away again.
        assertNull(disk.sealed("lanes")["lane/device-cc/0"])
    }

    @Test
    fun `the snapshot keeper keeps its generation across a restart`() {
        val disk = Disk()
        SealedSnapshotKeeper(disk.sealed("snap")).keep(KeptSnapshot(42, byteArrayOf(9, 8)))
        val kept = SealedSnapshotKeeper(disk.sealed("snap")).kept()!!
        assertEquals(42, kept.generation)
        assertContentEquals(byteArrayOf(9, 8), kept.plaintext)
        // Overwriting the generation entry with text that is not a number makes kept() return null
        // instead of throwing.
        disk.sealed("snap").put("snapshot-generation", "forty".encodeToByteArray())
        assertNull(SealedSnapshotKeeper(disk.sealed("snap")).kept())
    }
}
