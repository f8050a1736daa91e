/*
 * Tests the records that carry invite work between co-devices of one member. A linked device
 * writes requests for the phone to publish invites or check replies; the phone writes answers onto
 * the same records. The phone's invite digests and received invites are mirrored as records a
 * co-device reads, and a co-device's changes travel back as a small delta that the phone merges
 * into its own copy. Each test edits on one engine, copies state with reconcile over an
 * InMemoryTransport, then reads through the mapping objects on the other engine.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.sharing.eventlink.PublishedNote
import com.ralrazo.sharing.eventlink.PublishedTiming
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class InviteRequestsTest {
    /**
     * The version also picks the date's last digit, so version 1 publishes timing for
     * "2026-08-01"; every received event has the same answer, answer time and struck date.
     */
    private fun received(rid: String, version: Int = 1, takenDown: Boolean = false) = ReceivedEvent(
        rid, "E1.$rid", version, PublishedEvent(PublishedTiming("2026-08-0$version")).encode().decodeToString(),
        "replier-$rid", answer = "GOING", answeredAt = 5, takenDown = takenDown, struckDates = listOf("2026-08-08"),
    )

    @Test
    fun `J24 a linked device asks the phone to publish and check replies, and reads its answers`(): Unit = runBlocking {
        val (phone, laptop) = TestDevices.group(2).map(TestDevices::engine)
        val choices = InviteChoices(ShareOptions(), listOf(InviteDraft("ann", "Ann", plusOnes = 1)))
        // The publish request is stamped at 20 and the check request at 10, so their order in the
        // answers is set by the stamp, not by the order written.
        val publish = InviteRequest("rq-1", "party", InviteRequest.PUBLISH, choices = choices, at = 20)
        val check = InviteRequest("rq-2", "party", InviteRequest.CHECK_REPLIES, at = 10)
        for (request in listOf(publish, check)) laptop.edit(InviteRequests.recordId(request.id), InviteRequests.requestFields(request))
        // A request whose text does not decode.
        laptop.edit(
            InviteRequests.recordId("rq-3"),
            mapOf(SharedField.RELATION to SharedValue.Text("INVITE_REQUEST"), SharedField.INVITE_REQUEST to SharedValue.Text("{\"id\":")),
        )
        phone.reconcile(InMemoryTransport(laptop))
        // Unanswered requests come back ordered by their stamp, check before publish, and the
        // record whose text does not decode is left out.
        assertEquals(listOf(check, publish), InviteRequests.unanswered(phone.getState()))

        val done = InviteAnswer(done = true, at = 30)
        // The answer is written onto the request's own record id.
        phone.edit(InviteRequests.recordId(publish.id), InviteRequests.answerFields(done))
        laptop.reconcile(InMemoryTransport(phone))
        val asked = InviteRequests.askedBy(laptop.getState(), laptop.deviceId)
        // askedBy pairs each request this device made with its answer, null where none was written
        // yet.
        assertEquals(listOf(check to null, publish to done), asked.map { it.request to it.answer })
        assertEquals(listOf(check), InviteRequests.unanswered(laptop.getState()))
        // askedBy filters by the asking device; the phone asked nothing.
        assertEquals(emptyList(), InviteRequests.askedBy(laptop.getState(), phone.deviceId))
    }

    @Test
    fun `J24 the phone's invite digests and received invites are mirrored on a co-device`(): Unit = runBlocking {
        val (phone, tablet) = TestDevices.group(2).map(TestDevices::engine)
        val link = LinkRecord("c2VjcmV0", "ZmluZ2VycHJpbnQ", "ab".repeat(32), version = 2, url = "https://example.invalid/#E1", code = "ABC-234")
        val shared = SharedEvent("party", ShareOptions(from = "Sam"), listOf(Invite("ann", "Ann", link = link)), notes = listOf(PublishedNote("Menu", "*soup*", 1)))
        phone.edit(InviteDigestMapping.recordId("party"), InviteDigestMapping.fields(shared))
        val mine = listOf(received("a".repeat(64)), received("b".repeat(64)))
        for (r in mine) phone.edit(ReceivedInviteRecords.recordId(r.rid), ReceivedInviteRecords.changes(phone.getState(), r))
        tablet.reconcile(InMemoryTransport(phone))

        // The mirrored digest drops each invite link's url and code and carries no notes.
        val digest = shared.copy(invites = listOf(shared.invites[0].copy(link = link.copy(url = null, code = null))), notes = emptyList())
        assertEquals(listOf(digest), InviteDigestMapping.readAll(tablet.getState()))
        val mirrored = ReceivedInviteRecords.readAll(tablet.getState()).sortedBy { it.rid }
        // Merging a mirrored copy with no local entry and without the calendar part gives back the
        // original received events.
        assertEquals(mine, mirrored.map { ReceivedInviteRecords.merged(null, it, takeCalendar = false) })
        // No change is proposed when the tablet's state already holds this event as it is.
        assertEquals(emptyMap(), ReceivedInviteRecords.changes(tablet.getState(), mine[0]))

        // The tablet answers the first and puts it on its calendar: only those parts travel back.
        val answered = mine[0].copy(answer = "CANT_MAKE_IT", answeredAt = 9)
        val calendar = ReceivedCalendarPart(onCalendar = true, eventIds = listOf("evt-9"))
        val delta = ReceivedInviteRecords.changes(tablet.getState(), answered, calendar)
        // Only the relation, the answer and the calendar part differ, so only those fields are in
        // the delta.
        assertEquals(setOf(SharedField.RELATION, SharedField.RECEIVED_ANSWER, SharedField.RECEIVED_CALENDAR), delta.keys)
        tablet.edit(ReceivedInviteRecords.recordId(answered.rid), delta)
        phone.reconcile(InMemoryTransport(tablet))
        val back = ReceivedInviteRecords.readAll(phone.getState()).single { it.rid == answered.rid }
        // Without takeCalendar the phone takes the answer but ignores the calendar part.
        assertEquals(answered, ReceivedInviteRecords.merged(mine[0], back, takeCalendar = false))
        assertEquals(
            answered.copy(calendarSource = "eventlink:" + answered.rid, copyEventIds = listOf("evt-9")),
            ReceivedInviteRecords.merged(mine[0], back, takeCalendar = true),
        )
    }

    @Test
    fun `a mirrored copy is taken only when newer and never undoes a take-down`() {
        val rid = "c".repeat(64)
        val local = received(rid, version = 3, takenDown = true)
        // Builds a mirror that carries only the copy part of the event, leaving the other parts
        // null.
        fun copyOf(r: ReceivedEvent) = MirroredReceived(rid, null, ReceivedCopyPart(r.version, r.blob, r.takenDown, r.movedOn), null, null, null)
        // A mirrored copy at version 2 is older than the local version 3, so the local entry
        // stays.
        assertEquals(local, ReceivedInviteRecords.merged(local, copyOf(received(rid, version = 2)), takeCalendar = true))
        // An equal version does not replace the local entry either.
        assertEquals(local, ReceivedInviteRecords.merged(local, copyOf(received(rid, version = 3)), takeCalendar = true))
        val newer = received(rid, version = 4)
        // Version 4 is newer and taken, but the local take-down stays set.
        assertEquals(newer.copy(takenDown = true), ReceivedInviteRecords.merged(local, copyOf(newer), takeCalendar = true))
        // With no local entry and only the copy part, the merge yields nothing.
        assertNull(ReceivedInviteRecords.merged(null, copyOf(newer), takeCalendar = true))
    }
}
