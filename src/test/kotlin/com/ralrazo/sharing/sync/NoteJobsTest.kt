/*
 * Tests how a shared note is kept in step between devices. NoteReconciler.decide compares this
 * device's text, the last agreed SyncedVersion (a fingerprint and text) and the remote copy, and
 * returns an action together with the ledger to keep; each call receives the ledger from the
 * previous one. The helpers publish a device's copy through NoteMapping and read what the engine
 * last synced back as a RemoteNote, so each decision runs against synced state. NoteMerge does the
 * line-based three-way merge and marks lines changed on both sides as conflicts.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.sharing.TestDevices
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.layeredencryption.toHexString
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

class NoteJobsTest {
    /**
     * Fingerprints text as the lowercase hex SHA-256 of its UTF-8 bytes.
     */
    private val fingerprint: (String) -> String = { TestDevices.provider.sha256(it.encodeToByteArray()).toHexString() }
    /**
     * Every test here works on one note: the description of evt-1.
     */
    private val address = NoteAddress("evt-1", NoteMapping.DESCRIPTION)

    /** Publishes [body] made from [madeFrom] as this device's copy of the shared note. */
    private fun write(engine: SyncEngine, body: String, madeFrom: String) {
        engine.edit(
            NoteMapping.recordId(address),
            NoteMapping.fields(SyncedNote(address, body, madeFrom, isPrivate = false, author = engine.deviceId), toCoDevice = false),
        )
    }

    /** The shared note as this device last synced it. */
    private fun remote(engine: SyncEngine): RemoteNote =
        engine.getState().record(NoteMapping.recordId(address))?.let(NoteMapping::rebuild)
            ?.let { RemoteNote.Present(it.body, it.base) } ?: RemoteNote.Absent

    /**
     * Always a full check against the note as this engine last synced it.
     */
    private fun decide(local: String?, synced: SyncedVersion?, engine: SyncEngine) =
        NoteReconciler.decide(local, synced, remote(engine), NoteCheck.FULL, fingerprint)

    @Test
    fun `a note edited on two devices merges, and the same line edited twice gives conflict markers`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        val base = "Agenda\nBudget\nClose\n"
        // No agreed version and no remote note, so the local text is published first.
        val shared = decide(base, null, ea)
        val first = assertIs<NoteAction.Publish>(shared.action)
        write(ea, first.body, first.madeFrom)
        eb.reconcile(InMemoryTransport(ea))
        // B has no local text, so it writes the remote text as it is.
        val taken = decide(null, null, eb)
        assertEquals(NoteAction.Write(base), taken.action)

        // Different lines on each side.
        val textA = "Agenda for Monday\nBudget\nClose\n"
        val fromA = decide(textA, shared.ledger, ea)
        val publishA = assertIs<NoteAction.Publish>(fromA.action)
        write(ea, publishA.body, publishA.madeFrom)
        eb.reconcile(InMemoryTransport(ea))
        val fromB = decide("Agenda\nBudget\nClose early\n", taken.ledger, eb)
        val merge = assertIs<NoteAction.Merge>(fromB.action)
        // B's merge keeps A's first line and its own last one, records A's text as the base it was
        // made from, and has no conflicts.
        assertEquals(NoteAction.Merge("Agenda for Monday\nBudget\nClose early\n", fingerprint(textA), 0), merge)
        write(eb, merge.body, merge.madeFrom)
        ea.reconcile(InMemoryTransport(eb))
        // The remote was made from A's own text, so A takes it as it is.
        val caughtUp = decide(textA, fromA.ledger, ea)
        assertEquals(NoteAction.Write(merge.body), caughtUp.action)

        // The same line on each side.
        val againA = merge.body.replace("Budget", "Budget: 100")
        val fromA2 = decide(againA, caughtUp.ledger, ea)
        val publishA2 = assertIs<NoteAction.Publish>(fromA2.action)
        write(ea, publishA2.body, publishA2.madeFrom)
        eb.reconcile(InMemoryTransport(ea))
        // Both sides changed the Budget line, so B's merge reports one conflict.
        val conflict = assertIs<NoteAction.Merge>(decide(merge.body.replace("Budget", "Budget: 200"), fromB.ledger, eb).action)
        assertEquals(1, conflict.conflicts)
        // The remote line sits in the first block and B's own line in the second.
        assertContains(conflict.body, NoteMerge.OURS_MARKER + "\nBudget: 100\n" + NoteMerge.SEPARATOR + "\nBudget: 200\n" + NoteMerge.THEIRS_MARKER)
    }

    @Test
    fun `an incoming check never publishes, a deletion removes an unchanged note, and a stale base conflicts`() {
        val synced = SyncedVersion(fingerprint("old\n"), "old\n")
        val present = RemoteNote.Present("theirs\n", fingerprint("old\n"))
        fun decide(local: String?, synced: SyncedVersion?, remote: RemoteNote, check: NoteCheck = NoteCheck.FULL) =
            NoteReconciler.decide(local, synced, remote, check, fingerprint)

        // An incoming check leaves the ledger as it was and never publishes, with the remote
        // absent or present.
        assertEquals(NoteDecision(NoteAction.Nothing, synced), decide("mine\n", synced, RemoteNote.Absent, NoteCheck.INCOMING))
        assertEquals(NoteDecision(NoteAction.Nothing, synced), decide("mine\n", synced, present, NoteCheck.INCOMING))
        // With the local note gone and the remote absent, there is nothing to do and the ledger is
        // dropped.
        assertEquals(NoteDecision(NoteAction.Nothing, null), decide(null, synced, RemoteNote.Absent))
        // The remote was deleted and the local text still equals the agreed one, so the local note
        // is removed.
        assertEquals(NoteDecision(NoteAction.Remove, null), decide("old\n", synced, RemoteNote.Deleted))
        // A local edit survives a remote deletion and is published again from the old base.
        assertEquals(NoteAction.Publish("mine\n", fingerprint("old\n")), decide("mine\n", synced, RemoteNote.Deleted).action)
        // The agreed text no longer matches its fingerprint: no base to merge on.
        val stale = synced.copy(text = "tampered\n")
        // Conflict carries the remote text first and the local text second.
        assertEquals(NoteAction.Conflict("theirs\n", "mine\n"), decide("mine\n", stale, present).action)
    }

    @Test
    fun `both devices merge the same two edits into the same text`() {
        val base = "a\nb\nc\n"
        val one = "a\nB1\nc\nd\n"
        val other = "a\nB2\nc\n"
        val merged = NoteMerge.merge(base, one, other)
        // Swapping the two sides gives the same result, so both devices arrive at the same text.
        assertEquals(merged, NoteMerge.merge(base, other, one))
        assertEquals(1, merged.conflicts)
        // The lines appended after "c" by one side come through after the conflict block.
        assertEquals(
            "a\n${NoteMerge.OURS_MARKER}\nB1\n${NoteMerge.SEPARATOR}\nB2\n${NoteMerge.THEIRS_MARKER}\nc\nd\n",
            merged.text,
        )
        // The same edit made on both sides is written once; insertions at one place are not ordered silently.
        assertEquals(NoteMerge.Result("a\nx\nc\ny\n", 0), NoteMerge.merge(base, "a\nx\nc\ny\n", "a\nx\nc\n"))
        // Two different lines inserted at the same place count as a conflict.
        assertEquals(1, NoteMerge.merge("a\n", "a\nx\n", "a\ny\n").conflicts)
    }
}
