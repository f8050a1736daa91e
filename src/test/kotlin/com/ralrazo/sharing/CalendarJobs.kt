/*
 * Test helpers that bring several sync engines level the way the app's loop would, and capture
 * what a suspend block prints to standard error.
 */
package com.ralrazo.sharing

import com.ralrazo.sharing.sync.InMemoryTransport
import com.ralrazo.sharing.sync.SyncEngine
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking

/** What the shared-calendar job tests do between steps, as the app's sync loop would. */
object CalendarJobs {
    /** Brings every engine level: the first pulls from and pushes to each of the others, then they catch up. */
    suspend fun syncAll(engines: List<SyncEngine>) {
        val first = engines.first()
        for (other in engines.drop(1)) first.reconcile(InMemoryTransport(other))
        // The second pass is needed because an engine reconciled during the first pass only
        // received what the first engine held at its turn, so it missed engines later in the list.
        for (other in engines.drop(1)) other.reconcile(InMemoryTransport(first))
    }

    /** Runs [block] and returns what it wrote to the program's log, standard error. */
    fun logged(block: suspend () -> Unit): String {
        val saved = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            runBlocking { block() }
        } finally {
            // The finally block restores the previous stream even when the block throws, so a
            // failing test does not leave standard error redirected for later tests.
            System.setErr(saved)
        }
        return captured.toString()
    }
}
