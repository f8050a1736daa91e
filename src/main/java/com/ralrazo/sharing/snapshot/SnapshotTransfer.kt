package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.relay.SnapshotSeal
import com.ralrazo.sharing.sync.SharingTrace
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys

/** The link's snapshot transfer flow. */
class SnapshotTransfer(
    private val client: RelayClient,
    private val provider: CryptoProvider,
    private val keys: EpochKeys,
    private val calendarId: String,
) {
    /**
     * The leaver's side: seal the snapshot and store it at the relay, claiming
     * the next generation up; null when the relay already holds a newer one.
     */
    suspend fun leave(
        plaintext: ByteArray,
        marks: Map<String, Int>,
        current: Int?,
        recordCount: Int,
    ): Int? {
        val began = SharingTrace.linkClock()
        // With no current generation this claims generation 1; otherwise one above it, so current
        // 3 seals and stores as 4.
        val generation = (current ?: 0) + 1
        // The calendarId and generation go into the seal, and open passes the same pair back.
        val sealed = SnapshotSeal.seal(provider, keys, calendarId, generation, plaintext)
        val stored = client.putSnapshot(generation, marks, sealed)
        SharingLog.d(
            if (stored) "Snapshot: left generation $generation, $recordCount record(s), ${sealed.size} B sealed"
            else "Snapshot: the relay already holds a newer one than $generation",
            SharingLog.OUT,
        )
        if (stored) {
            // Both trace events are written only after a successful store, and the start event
            // carries the clock taken before sealing.
            SharingTrace.link("snapshot_stored", "start", at = began)
            // Integer division truncates, so 1,500 sealed bytes report as "1 KB".
            SharingTrace.link("snapshot_stored", "end", "${sealed.size / 1024} KB", size = sealed.size)
        }
        return if (stored) generation else null
    }

    /**
     * The joiner's side: fetch the snapshot and open it as the given generation.
     * Null when the relay holds none or the bytes do not open as this calendar's.
     */
    suspend fun open(generation: Int): ByteArray? {
        val held = client.snapshot() ?: return null
        val plaintext = SnapshotSeal.open(provider, keys, calendarId, generation, held)
        if (plaintext == null) {
            SharingLog.w("Snapshot: generation $generation did not open as this calendar's; ignored", SharingLog.IN)
        }
        return plaintext
    }
}
