/*
 * Runs SyncEngine instances from one test group against each other and checks that they converge.
 * Edits travel as envelopes in three ways: through reconcile over an InMemoryTransport, through
 * CalendarJobs.syncAll, or as opsSince output handed straight to ingest. Matching stateDigest
 * values are the test of equal state, and highWaterMarks shows how far each lane has been taken
 * in. The cases cover publishing and deleting, tie-breaks between concurrent edits, and refusal of
 * gaps, replays, tampering and other calendars' envelopes. They also cover the side records for
 * names, tags, completions, declines and settings.
 */
package com.ralrazo.sharing.sync

import com.example.cal.RuleOutput
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.CalendarJobs
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.snapshot.SnapshotEventDefaults
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test
import org.layeredencryption.envelope.LaneEnvelope
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SyncEngineJobsTest {
    /**
     * Builds the two fields most tests need: a title and a start date given as ISO text.
     */
    private fun event(title: String, date: String): Map<SharedField, SharedValue> =
        mapOf(SharedField.TITLE to SharedValue.Text(title), SharedField.START_DATE to SharedValue.Date(date))

    /**
     * Gives null when the record is absent, as after a delete has reached this engine.
     */
    private fun title(engine: SyncEngine, id: String) = engine.getState().record(id)?.text(SharedField.TITLE)

    @Test
    fun `two devices edit, publish and delete events and converge`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        ea.edit("evt-1", event("Lunch", "2026-07-01"))
        ea.edit("evt-2", event("Dinner", "2026-07-02"))
        assertEquals("Lunch", title(ea, "evt-1"))

        eb.reconcile(InMemoryTransport(ea))
        assertEquals(ea.stateDigest(), eb.stateDigest())
        val shared = eb.sharedEventSeries().associateBy { it.id }
        assertEquals(setOf("evt-1", "evt-2"), shared.keys)
        // The reconcile below carries both changes back, so the first engine ends with only Late
        // dinner and no evt-1 record.
        eb.publish(shared.getValue("evt-2").copy(title = "Late dinner"))
        eb.deleteSeries(shared.getValue("evt-1"))

        ea.reconcile(InMemoryTransport(eb))
        assertEquals(listOf("Late dinner"), ea.sharedEventSeries().map { it.title })
        assertNull(ea.getState().record("evt-1"))
        assertEquals(ea.stateDigest(), eb.stateDigest())

        // Another calendar's changes are refused and logged, whatever they hold.
        val elsewhere = TestDevices.engine(TestDevices.group(1).single())
        elsewhere.edit("evt-9", event("Elsewhere", "2026-07-03"))
        val before = ea.stateDigest()
        // An empty map asks for every envelope from the start. CalendarJobs.logged returns what
        // the block logged, so the refusal text can be checked.
        val log = CalendarJobs.logged { ea.ingest(elsewhere.opsSince(emptyMap())) }
        assertEquals(before, ea.stateDigest())
        assertContains(log, "refused an envelope for calendar '${elsewhere.store.calendarId}'")
    }

    @Test
    fun `concurrent edits settle on the higher stamp everywhere, and a later edit revives a deleted event`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        ea.edit("evt-1", event("From A", "2026-07-01"))
        eb.edit("evt-1", event("From B", "2026-07-01"))
        CalendarJobs.syncAll(listOf(ea, eb))
        // Equal counters: the device id breaks the tie, the same way on both sides.
        val winner = if (ea.deviceId > eb.deviceId) "From A" else "From B"
        assertEquals(winner, title(ea, "evt-1"))
        assertEquals(winner, title(eb, "evt-1"))
        assertEquals(ea.stateDigest(), eb.stateDigest())

        // The delete reaches the second engine before the edit there, so that later edit is the
        // newer one and brings the record back.
        ea.delete("evt-1")
        CalendarJobs.syncAll(listOf(ea, eb))
        assertNull(eb.getState().record("evt-1"))
        // Only a time is set, yet after the sync the record exists again on the first engine with
        // 10:00.
        eb.edit("evt-1", mapOf(SharedField.TIME to SharedValue.Time("10:00")))
        CalendarJobs.syncAll(listOf(ea, eb))
        assertEquals("10:00", ea.getState().record("evt-1")?.time(SharedField.TIME))
        assertEquals(ea.stateDigest(), eb.stateDigest())
    }

    @Test
    fun `ingest refuses a gap, a replay and a tampered envelope, and takes the lane once whole`() {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        // Three edits give three envelopes on the first engine's lane, ops[0] to ops[2].
        listOf("One", "Two", "Three").forEachIndexed { i, t -> ea.edit("evt-$i", event(t, "2026-07-0${i + 1}")) }
        val ops = ea.opsSince(emptyMap())

        // ops[2] without the two before it is a gap, so nothing is applied and no high-water mark
        // is set.
        eb.ingest(listOf(ops[2]))
        assertNull(eb.getState().record("evt-2"))
        assertEquals(emptyMap(), eb.highWaterMarks())

        // This adds one to the last serialised byte, so the envelope no longer checks out and
        // evt-0 stays absent.
        val tampered = ops[0].serialise().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        eb.ingest(listOf(LaneEnvelope.deserialise(tampered)))
        assertNull(eb.getState().record("evt-0"))

        // The full run takes the lane up to 3. Feeding the same envelopes again changes neither
        // the digest nor the mark.
        eb.ingest(ops)
        assertEquals(ea.stateDigest(), eb.stateDigest())
        assertEquals(mapOf(ea.lane to 3), eb.highWaterMarks())
        eb.ingest(ops)
        assertEquals(ea.stateDigest(), eb.stateDigest())
        assertEquals(mapOf(ea.lane to 3), eb.highWaterMarks())
    }

    @Test
    fun `side records written on one device read back on another`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        val tag = EventTag("work", "Work", Colour(0x11, 0x22, 0x33), Colour(0x44, 0x55, 0x66))
        val july1 = RuleOutput(LocalDate(2026, 7, 1))
        val defaults = SnapshotEventDefaults(countdownEnabled = true, countdownLeadMinutes = 15)

        // The name is given with extra spaces and a line break; the other engine reads it back as
        // Sam Lee.
        ea.edit(MemberNameRecords.recordId(ea.deviceId), MemberNameRecords.fields("  Sam \n Lee "))
        ea.edit(TagMapping.recordId(tag.id), TagMapping.fields(tag))
        ea.edit(CompletionMapping.recordId("evt-1", july1), CompletionMapping.fields("evt-1", july1, 1_780_000_000_000))
        ea.edit(DeclineMapping.recordId("evt-2", ea.deviceId), DeclineMapping.fields("evt-2"))
        ea.edit(SettingsMapping.RECORD_ID, SettingsMapping.fields(defaults))
        // A name record for another device, on this device's lane: the others refuse it as forged,
        // and neither keep it nor count it as held.
        ea.edit(MemberNameRecords.recordId(eb.deviceId), MemberNameRecords.fields("Mallory"))
        eb.reconcile(InMemoryTransport(ea))

        val state = eb.getState()
        assertEquals("Sam Lee", MemberNameRecords.nameOf(state, ea.deviceId))
        assertNull(MemberNameRecords.nameOf(state, eb.deviceId))
        assertEquals(tag, TagMapping.rebuild(state.tagRecords().single()))
        val done = assertNotNull(state.completionRecords().singleOrNull())
        // The completion's seriesId carries both the event id and the occurrence date, which
        // occurrence splits back out.
        assertEquals("evt-1" to july1, CompletionMapping.occurrence(done.seriesId))
        assertEquals(1_780_000_000_000, CompletionMapping.completedAt(done))
        assertEquals("evt-2" to ea.deviceId, DeclineMapping.decline(state.declineRecords().single().seriesId))
        assertEquals(defaults, SettingsMapping.appDefaults(state))
        // Six edits on this lane, less the refused name record, give the mark of 5.
        assertEquals(mapOf(ea.lane to 5), eb.highWaterMarks())
    }
}
