package com.ralrazo.sharing.relay

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.causeChain
import com.ralrazo.sharing.sync.SharingTrace
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/**
 * [HandshakeIntermediary] over a relay's letterbox endpoints.
 *
 * A letterbox is a named slot: bytes are put into it, read from it and deleted from it. [await] is
 * a polling loop over [get], not a subscription.
 *
 * Every operation logs its own failure ([logged]), and [await] logs what was checked where when it
 * gives up.
 *
 * @param rendezvous 64 lowercase hex characters; every letterbox path is scoped under it.
 */
public class HttpHandshakeIntermediary(
    private val http: HttpClient,
    baseUrl: String,
    private val rendezvous: String,
) : HandshakeIntermediary {

    /** `<base>/v1/handshake/<rendezvous>`. Trailing slashes stripped so the join is unambiguous. */
    private val root = baseUrl.trimEnd('/') + "/v1/handshake/$rendezvous"

    /** Base URL plus a rendezvous prefix, for log lines. */
    private val where = "${baseUrl.trimEnd('/')} rendezvous ${rendezvous.take(8)}…"

    /**
     * Runs after root and where are built, but a throw here leaves no instance, so no request ever
     * uses a rejected rendezvous.
     */
    init {
        // Reject a malformed rendezvous before it ends up in any URL path.
        require(rendezvous.matches(RENDEZVOUS_SHAPE)) {
            "rendezvous must be 64 lowercase hex characters (Relay_Contract.md §4a)"
        }
    }

    /**
     * Run one operation, logging any failure with the elapsed time before rethrowing it unchanged.
     *
     * [CancellationException] is passed through without being logged.
     */
    private suspend fun <T> logged(operation: String, block: suspend () -> T): T {
        // Cancellation is caught first and rethrown unlogged, so a cancelled caller is not
        // reported as a relay failure. On the JVM this type is the one coroutines throw.
        val clock = TimeSource.Monotonic.markNow()
        return try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Logger.error(
                tag = LogTags.WEB_CLIENT,
                message = "Letterbox: $operation FAILED at $where after " +
                    "${clock.elapsedNow().inWholeMilliseconds} ms: ${causeChain(failure)}",
                cause = failure,
            )
            throw failure
        }
    }

    /**
     * Build an exception naming the operation, the status and at most 300 characters of the body.
     * A body that cannot be read is reported as unreadable.
     */
    private suspend fun refusal(operation: String, response: HttpResponse): HandshakeIntermediaryException {
        // Reading the body can itself fail. The fallback keeps the status in the report instead of
        // replacing it with that second error.
        val body = runCatching { response.bodyAsText().take(300) }.getOrElse { "(unreadable body)" }
        return HandshakeIntermediaryException(
            "$operation: ${response.status} from $where, body: $body",
        )
    }

    // ----------------------------------------------------------------------------------- verbs

    /** `PUT <root>/<name>?ttl=<seconds>`. */
    override suspend fun put(name: String, payload: ByteArray, ttl: Duration) {
        requireValidName(name)
        require(payload.isNotEmpty()) { "payload must not be empty" }
        // Truncates, so 1.5 s becomes 1 and 900 ms becomes 0, which the next check rejects.
        val seconds = ttl.inWholeSeconds
        require(seconds > 0) { "ttl must be at least a second" }
        logged("put $name (${payload.size} B)") {
            val response = http.put("$root/$name?ttl=$seconds") {
                setBody(payload)
            }
            if (!response.status.isSuccess()) throw refusal("put $name", response)
        }
    }

    /**
     * `GET <root>/<name>`. A 404 means nothing is there yet and yields null; any other
     * non-success status is reported as a failure.
     */
    override suspend fun get(name: String): ByteArray? {
        requireValidName(name)
        return logged("get $name") {
            val response = http.get("$root/$name")
            when {
                // Checked before the else branch, so a missing letterbox yields null rather than a
                // refusal.
                response.status.value == HttpStatusCode.NotFound.value -> null
                response.status.isSuccess() -> response.readRawBytes()
                else -> throw refusal("get $name", response)
            }
        }
    }

    /** `DELETE <root>/<name>`. */
    override suspend fun delete(name: String) {
        requireValidName(name)
        logged("delete $name") {
            val response = http.delete("$root/$name")
            if (!response.status.isSuccess()) throw refusal("delete $name", response)
        }
    }

    /** `DELETE <root>`. */
    override suspend fun clear(): Unit = logged("clear") {
        // Deletes the whole rendezvous scope, not a single letterbox.
        val response = http.delete(root)
        if (!response.status.isSuccess()) throw refusal("clear", response)
    }

    // ------------------------------------------------------------------------------ pickup loop

    /**
     * Poll [get] every [pollInterval] until the name appears or [timeout] runs out, logging
     * progress every [STILL_WAITING_EVERY] while waiting.
     */
    override suspend fun await(name: String, timeout: Duration, pollInterval: Duration): ByteArray? {
        // The first check runs immediately. One more check runs after waited reaches timeout, so
        // timeout 60 s with pollInterval 2 s gives 31 checks and timeout zero gives exactly one.
        var waited = Duration.ZERO
        var reportedAt = STILL_WAITING_EVERY
        var checks = 0
        while (true) {
            checks++
            val found = get(name)
            // Trace every check, hit or miss.
            SharingTrace.link(
                "letterbox", null, null, if (found != null) "hit" else "miss",
                attempts = checks, detail = name,
            )
            // A hit returns even when the timeout has already been reached.
            if (found != null) return found

            if (waited >= timeout) {
                Logger.debug(
                    tag = LogTags.WEB_CLIENT,
                    message = "Letterbox: stopped waiting for $name at $where after $waited " +
                        "($checks checks). Nothing was written there: the other device never got " +
                        "this far, used a different code, or is on a different relay",
                )
                return null
            }
            // Log periodically while waiting, so a long pickup shows that it is still running.
            if (waited >= reportedAt) {
                Logger.debug(
                    tag = LogTags.WEB_CLIENT,
                    message = "Letterbox: still waiting for $name at $where, $waited of $timeout",
                )
                // Advances by one step per report, so with a 5 s interval the reports fall at 15
                // s, 30 s, 45 s.
                reportedAt += STILL_WAITING_EVERY
            }
            delay(pollInterval)
            // Counts only the sleeps, not time spent inside get, so wall-clock time can exceed
            // timeout.
            waited += pollInterval
        }
    }

    private fun requireValidName(name: String) {
        // With no slash or dot allowed, a name stays a single path segment directly under root.
        require(name.matches(NAME_SHAPE)) {
            "blob name must match ${NAME_SHAPE.pattern} (Relay_Contract.md §4a)"
        }
    }

    private companion object {
        /** How often [await] logs that it is still going, absent a result. */
        val STILL_WAITING_EVERY = 15.seconds

        /** Rendezvous is exactly 64 lowercase hex characters (Relay_Contract.md §4a). */
        val RENDEZVOUS_SHAPE = Regex("^[0-9a-f]{64}$")

        /**
         * Blob-name shape (Relay_Contract.md §4a): lowercase alphanumerics and hyphens, starting
         * with an alphanumeric, at most 32 characters, with no slash or dot.
         */
        val NAME_SHAPE = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
    }
}
