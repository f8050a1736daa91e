package com.ralrazo.sharing.relay

import com.ralrazo.securestorage.SecretStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.time.Clock

/**
 * The relay servers this device still owes a departure, and the code that settles them.
 *
 * Departures are written to the secret store **before** anything local is cleared, so a
 * departure that cannot be sent right away survives until a later [drain]. An entry is
 * removed once it is settled, once [stillInUse] says the slot is still used, or once it
 * has been refused for [GIVE_UP_AFTER_MILLIS] since it first came due.
 */
class RelayDepartures(
    private val secrets: SecretStore,
    private val clientFor: (baseUrl: String, slot: String) -> RelayClient,
    /**
     * Whether the slot a departure targets is still in use. If it is, nothing is
     * removed on the relay and the entry is let go.
     */
    private val stillInUse: (RelayDeparture) -> Boolean = { false },
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(RelayDeparture.serializer())
    private val urlsSerializer = ListSerializer(String.serializer())

    /**
     * Records that a departure is owed for each of [departures]. `queuedAtMillis` is
     * stamped here, and only one entry per target is kept.
     */
    fun enqueue(departures: List<RelayDeparture>) {
        if (departures.isEmpty()) return
        val stamped = departures.map { it.copy(queuedAtMillis = now()) }
        // distinctBy keeps the first entry per target, so an entry already owed wins over a new
        // one and keeps its earlier queuedAtMillis and with it its give-up clock.
        write((pending() + stamped).distinctBy { it.target })
        MailboxLog.d("Relay departures: queued ${departures.size}, ${pending().size} now owed")
    }

    /** Records that this server was reached. */
    fun noteReached(baseUrl: String) {
        val reached = reached()
        // Each server is stored once, so the list grows only when a new baseUrl is reached.
        if (baseUrl in reached) return
        secrets.put(REACHED_ALIAS, json.encodeToString(urlsSerializer, reached + baseUrl).encodeToByteArray())
    }

    fun hasReached(baseUrl: String): Boolean = baseUrl in reached()

    private fun reached(): List<String> {
        val bytes = secrets.get(REACHED_ALIAS) ?: return emptyList()
        // An unreadable list counts as empty, so hasReached returns false for every server.
        return runCatching { json.decodeFromString(urlsSerializer, bytes.decodeToString()) }.getOrElse { emptyList() }
    }

    /**
     * The departures are written down first, and only then is anything cleared locally.
     */
    suspend fun leave(owed: List<RelayDeparture>, clearLocal: suspend () -> Unit) {
        // Queuing is best-effort; the local clear happens either way.
        try {
            enqueue(owed)
        } catch (failure: Throwable) {
            MailboxLog.e("Relay departures: could not queue; the relay keeps this device's state", failure)
        }
        // This runs even when queuing failed; a failure in clearLocal itself propagates to the
        // caller.
        clearLocal()
    }

    /**
     * Switching server runs the switch first and queues the departures from the old
     * server afterwards.
     */
    fun moveOff(owed: List<RelayDeparture>, switch: () -> Unit) {
        // The switch itself is not best-effort: a failure there propagates.
        switch()
        // This runs only after switch returns; a switch that throws queues nothing.
        try {
            enqueue(owed)
        } catch (failure: Throwable) {
            MailboxLog.e("Relay departures: could not queue; the old server keeps this device's state", failure)
        }
    }

    fun pending(): List<RelayDeparture> {
        val bytes = secrets.get(ALIAS) ?: return emptyList()
        return runCatching { json.decodeFromString(serializer, bytes.decodeToString()) }
            .getOrElse {
                // An unreadable outbox is dropped rather than replayed.
                MailboxLog.w("Relay departures: the queue could not be read; starting again")
                emptyList()
            }
    }

    /**
     * Pays what is due and is safe to run again and again. Returns how many
     * departures are still owed.
     */
    suspend fun drain(): Int = lock.withLock {
        // Entries whose notBeforeMillis is still ahead are skipped here but still counted in the
        // returned size.
        val due = pending().filter { it.notBeforeMillis <= now() }
        for (departure in due) {
            // abandoned is checked only when settle fails, so a settled entry is removed whatever
            // its age.
            if (settle(departure) || abandoned(departure)) {
                // Storage is read again rather than reusing due, so only this target is removed
                // and entries that were not due stay owed.
                write(pending().filterNot { it.target == departure.target })
            }
        }
        pending().size
    }

    /** Settles one departure; returns whether its entry can be let go. */
    private suspend fun settle(departure: RelayDeparture): Boolean {
        val where = "${departure.slot.take(8)}… at ${departure.baseUrl}"
        // A slot that is still in use is left alone on the relay.
        if (stillInUse(departure)) {
            MailboxLog.d("Relay departures: back at $where, so nothing is removed there")
            return true
        }
        val result = runCatching { send(departure) }
        result.onSuccess { MailboxLog.d("Relay departures: $where ${describe(departure, it)}") }
        result.onFailure {
            // The entry is kept and retried on the next drain.
            MailboxLog.w("Relay departures: could not reach $where (${it.message}); will retry")
        }
        // Success means send did not throw; the Boolean that leave returns only changes the log
        // line, never whether the entry goes.
        return result.isSuccess
    }

    /**
     * Gives up on a departure that has been refused for [GIVE_UP_AFTER_MILLIS]. The
     * clock starts at the later of when it was queued and when it first came due.
     */
    private fun abandoned(departure: RelayDeparture): Boolean {
        // Queued at 1_000 with notBefore 5_000, the clock starts at 5_000 and the entry is given
        // up once now() reaches 5_000 + 2_592_000_000.
        val since = maxOf(departure.queuedAtMillis, departure.notBeforeMillis)
        val age = now() - since
        if (age < GIVE_UP_AFTER_MILLIS) return false
        MailboxLog.w(
            "Relay departures: ${departure.baseUrl} has refused for 30 days; giving up, " +
                "and leaving ${departure.slot.take(8)}… to the relay's idle expiry",
        )
        return true
    }

    /**
     * Sends one departure: a dissolve of the whole slot, or a leave for this device.
     */
    private suspend fun send(departure: RelayDeparture): Boolean {
        val client = clientFor(departure.baseUrl, departure.slot)
        // A true from leave is reported as the relay having dissolved the slot because nobody else
        // was there.
        if (!departure.dissolve) return client.leave(departure.deviceId)
        // The result of dissolve is not checked; the entry is cleared either way.
        client.dissolve()
        return true
    }

    private fun describe(departure: RelayDeparture, dissolved: Boolean): String = when {
        departure.dissolve -> "dissolved"
        dissolved -> "left; nobody else was there, so the relay dissolved the slot"
        else -> "left; the relay forgot this device's token, cursor and lane"
    }

    private fun write(departures: List<RelayDeparture>) {
        // An empty outbox removes the key, so pending() returns an empty list without decoding
        // anything.
        if (departures.isEmpty()) {
            secrets.remove(ALIAS)
            return
        }
        secrets.put(ALIAS, json.encodeToString(serializer, departures).encodeToByteArray())
    }

    companion object {
        /** Secret-store key of the outbox. */
        const val ALIAS = "relay_departures"

        /** Secret-store key of the relays this device has reached — see [noteReached]. */
        const val REACHED_ALIAS = "relay_servers_reached"

        /** How long a departure may be refused before it is given up (30 days). */
        const val GIVE_UP_AFTER_MILLIS: Long = 30L * 24 * 60 * 60 * 1000
    }
}
