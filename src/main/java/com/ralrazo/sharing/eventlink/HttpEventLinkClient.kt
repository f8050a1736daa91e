/*
 * Maps each event link operation to an HTTP call on one URL per rid: PUT, GET or DELETE on the
 * resource for publish, fetch and withdraw, and POST, GET or DELETE on its replies subresource for
 * posting, draining and acknowledging. Every operation validates the rid with checked while
 * building the URL and runs its whole request inside logged. Statuses it does not expect become an
 * EventLinkException from refusal. Only response bodies are parsed as JSON, with unknown keys
 * ignored.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.logger.causeChain
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.time.TimeSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The HTTP client of the event link backend.
 *
 * Envelopes travel as raw bytes, both ways.
 *
 * Every operation is logged, OK as well as FAILED, with its duration and
 * its cause chain.
 */
class HttpEventLinkClient(
    private val http: HttpClient,
    baseUrl: String,
) : EventLinkClient {

    private val root = "${baseUrl.trimEnd('/')}/v1/published"

    /** The base URL, for log lines: enough to locate the backend, not the id. */
    private val where = baseUrl.trimEnd('/')

    @Serializable
    private data class PublishedBody(val version: Int, val expiresAt: Long)

    @Serializable
    private data class StaleBody(val version: Int)

    @Serializable
    private data class InboxBody(val replies: List<InboxEntry> = emptyList())

    @Serializable
    private data class InboxEntry(val id: String, val payload: String)

    override suspend fun publish(
        rid: String,
        envelope: ByteArray,
        version: Int,
        expiresAt: Long,
    ): PublishOutcome = logged("publish $version") {
        val response = http.put("$root/${checked(rid)}") {
            parameter("version", version)
            parameter("expires", expiresAt)
            setBody(envelope)
        }

        when {
            // Conflict is tested before isSuccess and yields a Stale outcome carrying the server's
            // version instead of an exception, so the caller can react to a version clash.
            response.status == HttpStatusCode.Conflict -> {
                val body = json.decodeFromString<StaleBody>(response.bodyAsText())
                PublishOutcome.Stale(body.version)
            }
            response.status.isSuccess() -> {
                val body = json.decodeFromString<PublishedBody>(response.bodyAsText())
                PublishOutcome.Published(body.version, body.expiresAt)
            }
            else -> throw refusal("publish", response)
        }
    }

    override suspend fun fetch(rid: String): ByteArray? = logged("fetch") {
        val response = http.get("$root/${checked(rid)}")
        when {
            // A 404 is an expected answer meaning nothing is published under this rid, so it
            // becomes null rather than a refusal.
            response.status == HttpStatusCode.NotFound -> null
            response.status.isSuccess() -> response.readRawBytes()
            else -> throw refusal("fetch", response)
        }
    }

    override suspend fun withdraw(rid: String) {
        logged("withdraw") {
            val response = http.delete("$root/${checked(rid)}")
            // A 404 is accepted here, so withdrawing a rid that is already gone succeeds and
            // repeating a withdraw does not throw.
            if (!response.status.isSuccess() && response.status != HttpStatusCode.NotFound) {
                throw refusal("withdraw", response)
            }
        }
    }

    override suspend fun postReply(rid: String, sealed: ByteArray) {
        logged("reply") {
            val response = http.post("$root/${checked(rid)}/replies") {
                setBody(sealed)
            }
            if (!response.status.isSuccess()) throw refusal("reply", response)
        }
    }

    override suspend fun drainReplies(rid: String): List<InboxItem> = logged("drain") {
        val response = http.get("$root/${checked(rid)}/replies")
        if (!response.status.isSuccess()) throw refusal("drain", response)

        // A response without a replies key decodes to an empty list through the default. Each
        // payload is unpadded base64url, and a malformed one makes decode throw, which logged
        // records and rethrows.
        json.decodeFromString<InboxBody>(response.bodyAsText()).replies.map {
            InboxItem(id = it.id, sealed = B64.decode(it.payload))
        }
    }

    override suspend fun acknowledgeReplies(rid: String, upTo: String) {
        logged("acknowledge") {
            val response = http.delete("$root/${checked(rid)}/replies") {
                // The reply id goes only as a query parameter; which replies it covers is decided
                // by the server.
                parameter("upTo", upTo)
            }
            if (!response.status.isSuccess()) throw refusal("acknowledge", response)
        }
    }

    /** Runs [block], returning its value, and logs the outcome; failures are logged then rethrown. */
    private suspend fun <T> logged(operation: String, block: suspend () -> T): T {
        val started = TimeSource.Monotonic.markNow()
        return try {
            val result = block()
            // Only list results add a count, so a drain of three replies logs ", 3 item(s)" while
            // fetch's ByteArray and Unit results add nothing.
            val size = when (result) {
                is List<*> -> ", ${result.size} item(s)"
                else -> ""
            }
            Logger.debug(LogTags.EVENT_LINK, "Event link: $operation OK at $where in ${started.elapsedNow().inWholeMilliseconds} ms$size")
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error(
                LogTags.EVENT_LINK,
                "Event link: $operation FAILED at $where after ${started.elapsedNow().inWholeMilliseconds} ms: ${causeChain(e)}",
                cause = e,
            )
            throw e
        }
    }

    private suspend fun refusal(operation: String, response: HttpResponse): EventLinkException {
        val body = try {
            // The body is cut to 300 characters to keep messages short. A read failure is
            // swallowed so the status-based exception is still produced.
            response.bodyAsText().take(300)
        } catch (_: Throwable) {
            "(unreadable body)"
        }
        return EventLinkException("$operation: ${response.status} from $where, body: $body")
    }

    private fun checked(rid: String): String {
        // The pattern allows lowercase hex only, so an uppercase rid is rejected. Because this
        // runs inside logged, require's IllegalArgumentException is logged as a failure and no
        // request is sent.
        require(RID_SHAPE.matches(rid)) { "A rid is 64 hex characters" }
        return rid
    }

    private companion object {
        val RID_SHAPE = Regex("^[0-9a-f]{64}$")
        /**
         * Ignoring unknown keys lets the backend add response fields without breaking decoding
         * here.
         */
        val json = Json { ignoreUnknownKeys = true }
        // base64url, unpadded.
        val B64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
    }
}
