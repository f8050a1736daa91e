/*
 * Tests how a paired group moves onto calendar keys and how grants, key rotation, member removal
 * and per-event audiences then decide who can read what. KeyedCalendar builds a two-device group
 * and brings it onto calendar keys in a fixed order: both devices run the switch, they sync, the
 * founder runs again, B adopts the founder's longer membership log and the keys it yields, they
 * sync, B runs, and they sync once more. Each test then edits on one engine, spreads the changes
 * with CalendarJobs.syncAll, and reads titles on the other engines to see who could open them.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.CalendarJobs
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.sync.CalendarKeysSwitch.History
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * A calendar whose founder A and member B have moved onto calendar keys the way their sync loops
 * do it: each runs the switch on every round, and the founder's raised log reaches the other.
 */
private class KeyedCalendar {
    /**
     * Mutable, so join can add a newcomer's store and engine at the end, keeping the two lists
     * index-aligned.
     */
    val stores = TestDevices.group(2).toMutableList()
    val engines = stores.map(TestDevices::engine).toMutableList()

    /** What each run answered: both first runs, then A's second, then B's. */
    val switched = mutableListOf<Boolean>()

    /**
     * The order matters: both first runs answer false, A answers true once a sync has run, and B
     * can only answer true after adopting A's log and keys.
     */
    init {
        runBlocking {
            stores.indices.forEach { switched += run(it) }
            CalendarJobs.syncAll(engines)
            switched += run(0)
            val log = stores[0].membershipLog()!!
            stores[1].adoptLongerMembershipLog(log)
            // B's engine takes the keys its store derived from the adopted log, so its next run
            // and sync use them.
            engines[1].adoptKeys(stores[1].calendarKeys()!!)
            CalendarJobs.syncAll(engines)
            switched += run(1)
            CalendarJobs.syncAll(engines)
        }
    }

    /**
     * Builds a new switch over the device's store on every call, so all it carries between runs
     * lives in the store.
     */
    fun run(device: Int): Boolean = CalendarKeysSwitch(stores[device]).run(engines[device])

    /** A newcomer that A adds to the log and pairs with the keys a newcomer is handed; its index. */
    fun join(): Int {
        val founder = stores[0]
        val newcomer = TestDevices.store()
        // The founder signs the log entry adding the newcomer's identity.
        val log = founder.membershipLog()!!.add(TestDevices.provider, newcomer.deviceKeys().identity, founder.deviceKeys())
        // Every existing store adopts the longer log, so all members know the newcomer before it
        // syncs.
        stores.forEach { it.adoptLongerMembershipLog(log) }
        // The newcomer is paired with the founder's calendar id and master key, a null own name,
        // and the keys handed to newcomers.
        newcomer.savePairing(
            founder.calendarId!!, founder.masterKey()!!, log, TestDevices.memberId(newcomer), null,
            ceremonyKeys = founder.keysForANewcomer(),
        )
        stores += newcomer
        engines += TestDevices.engine(newcomer)
        return stores.lastIndex
    }
}

class CalendarKeysJobsTest {
    private fun event(title: String): Map<SharedField, SharedValue> =
        mapOf(SharedField.TITLE to SharedValue.Text(title), SharedField.START_DATE to SharedValue.Date("2026-07-01"))

    private fun title(engine: SyncEngine, id: String) = engine.getState().record(id)?.text(SharedField.TITLE)

    @Test
    fun `a group moves onto calendar keys and lets a newcomer read its whole history`() = runBlocking<Unit> {
        val lone = TestDevices.group(1).single()
        // A group of one has nobody to switch with, so the run answers false.
        assertFalse(CalendarKeysSwitch(lone).run(TestDevices.engine(lone)))

        val cal = KeyedCalendar()
        // Both first runs, then A's second run, then B's, as recorded during setup.
        assertEquals(listOf(false, false, true, true), cal.switched)
        val (ea, eb) = cal.engines
        ea.edit("evt-1", event("Before C"))
        // A turns its key; its next run hands the key in use to B.
        ea.rotateCalendarKey()
        // Rotating and handing over the key does not count as switching, so this run answers
        // false.
        assertFalse(cal.run(0))
        ea.edit("evt-2", event("Also before C"))
        CalendarJobs.syncAll(cal.engines)
        assertEquals("Before C", title(eb, "evt-1"))
        assertEquals("Also before C", title(eb, "evt-2"))

        val ec = cal.engines[cal.join()]
        // The newcomer's first run on the handed keys answers true.
        assertTrue(cal.run(cal.engines.indexOf(ec)))
        val switch = CalendarKeysSwitch(cal.stores[0])
        // Right after joining, C is the only member not yet let in.
        assertEquals(setOf(ec.deviceId), switch.notLetIn(ea))
        // An id outside the group is ignored.
        assertEquals(1, switch.letIn(ea, listOf(ec.deviceId, "0123456789abcdef"), History.EVERYTHING))
        // Once let in, nobody is left outside.
        assertEquals(emptySet(), switch.notLetIn(ea))
        CalendarJobs.syncAll(cal.engines)
        // History.EVERYTHING lets C read events written before it joined, including one sealed
        // after A's key rotation.
        assertEquals("Before C", title(ec, "evt-1"))
        assertEquals("Also before C", title(ec, "evt-2"))
    }

    @Test
    fun `a newcomer let in from now on reads what follows and the members kept get the new key`() = runBlocking<Unit> {
        val cal = KeyedCalendar()
        val (ea, eb) = cal.engines
        ea.edit("evt-1", event("Before C"))
        val c = cal.join()
        val ec = cal.engines[c]
        cal.run(c)
        // Without a history choice C is let in from now on; letIn still answers the one device it
        // let in.
        assertEquals(1, CalendarKeysSwitch(cal.stores[0]).letIn(ea, listOf(ec.deviceId)))
        ea.edit("evt-2", event("After C"))
        CalendarJobs.syncAll(cal.engines)
        assertEquals("After C", title(ec, "evt-2"))
        // The event written before C was let in stays unreadable to C.
        assertNull(title(ec, "evt-1"))
        // B still reads the later event, so the kept member received the key A moved to.
        assertEquals("After C", title(eb, "evt-2"))
    }

    @Test
    fun `the last other member to leave reads nothing written after`() = runBlocking<Unit> {
        val cal = KeyedCalendar()
        val (ea, eb) = cal.engines
        // The epoch A writes under before B is removed.
        val epoch = ea.calendarKeyring!!.own.current
        assertTrue(cal.stores[0].removeMember(TestDevices.memberId(cal.stores[1])))
        // The run after a removal moves A to a later epoch without switching anything, hence
        // false.
        assertFalse(cal.run(0))
        assertTrue(ea.calendarKeyring!!.own.current > epoch)
        // With B gone, A's grants name no recipient at all.
        assertEquals(emptySet(), CalendarGrants.recipientsOf(ea.getState(), ea.deviceId))
        ea.edit("evt-1", event("After B left"))
        CalendarJobs.syncAll(cal.engines)
        assertNull(title(eb, "evt-1"))
    }

    @Test
    fun `an event shared with some members reaches the rest as a tombstone or as timing only`() = runBlocking<Unit> {
        val cal = KeyedCalendar()
        val c = cal.join()
        cal.run(c)
        val (ea, eb, ec) = cal.engines
        val everyone = setOf(ea.deviceId, eb.deviceId, ec.deviceId)

        // C is not let in yet: left out of the seal, then reported once let in, until sealed again.
        val log = CalendarJobs.logged { ea.edit("dinner", event("Dinner"), audience = everyone) }
        assertContains(log, "not let in")
        // C was left out of the seal before it was let in, so it is not yet listed as an unsealed
        // reader.
        assertEquals(emptySet(), ea.unsealedReaders("dinner", everyone))
        CalendarKeysSwitch(cal.stores[0]).letIn(ea, listOf(ec.deviceId), History.EVERYTHING)
        assertEquals(setOf(ec.deviceId), ea.unsealedReaders("dinner", everyone))
        // Writing the event again seals it for C, clearing it from the unsealed list.
        ea.edit("dinner", event("Dinner"), audience = everyone)
        assertEquals(emptySet(), ea.unsealedReaders("dinner", everyone))

        // Shared only with A and B and with othersSeeTiming false, so C receives no record at all.
        ea.edit("surprise", event("Surprise party"), audience = setOf(ea.deviceId, eb.deviceId), othersSeeTiming = false)
        // A hidden event reaches the others as a hidden record carrying its time but no title.
        ea.edit("doctor", event("Doctor") + (SharedField.TIME to SharedValue.Time("09:00")), hidden = true)
        CalendarJobs.syncAll(cal.engines)

        assertEquals("Dinner", title(ec, "dinner"))
        assertEquals("Surprise party", title(eb, "surprise"))
        assertNull(ec.getState().record("surprise"))
        for (engine in listOf(eb, ec)) {
            val doctor = assertNotNull(engine.getState().record("doctor"))
            assertTrue(doctor.isHidden)
            assertNull(doctor.text(SharedField.TITLE))
            assertEquals("09:00", doctor.time(SharedField.TIME))
        }
    }
}
