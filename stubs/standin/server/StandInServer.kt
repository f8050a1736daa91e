// Stand-in for three HTTP services that no package registry serves and whose protocol only the
// client code defines: the relay mailbox (`/v1/slot/{slotId}/…`, spoken by relay/HttpRelayClient.kt),
// the handshake letterbox (`/v1/handshake/{rendezvous}/…`, relay/HttpHandshakeIntermediary.kt) and
// the event-link server (`/v1/published/{rid}…`, eventlink/HttpEventLinkClient.kt). It listens on the
// loopback address only, keeps everything in memory and answers from what was sent to it. The relay
// removes a device idle longer than the idle limit, 180 days unless set otherwise.
package standin.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** How long a relay device may stay idle before it is removed from its slot, unless set otherwise. */
private val DEFAULT_IDLE_LIMIT: Duration = 180.days

/**
 * Runs the stand-in on the port given as the first argument (a free one without), with the relay's
 * idle limit as the second ("180d", "90s", ...), until the process is stopped.
 */
fun main(args: Array<String>) {
    val server = StandInServer.start(args.firstOrNull()?.toInt() ?: 0, idleLimit = args.getOrNull(1)?.let(Duration::parse) ?: DEFAULT_IDLE_LIMIT)
    println("Stand-in server for the relay, the handshake letterbox and event links at ${server.baseUrl}")
    CountDownLatch(1).await()
}

/**
 * The three services on one loopback port. Every request is answered under one lock, so the
 * in-memory maps need no other guard.
 */
class StandInServer private constructor(
    private val http: HttpServer,
    private val pool: ExecutorService,
    doorbell: Boolean,
    idleLimit: Duration,
) {
    /** `http://<loopback>:<port>`, the base URL the clients are given. */
    val baseUrl: String = http.address.address.let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress }
        .let { "http://$it:${http.address.port}" }

    private val lock = Any()
    private val relay = RelayMailbox(doorbell, idleLimit.inWholeMilliseconds)
    private val letterbox = Letterbox()
    private val links = PublishedLinks()

    /** Stops listening and drops the worker threads; what was held is gone with the instance. */
    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            synchronized(lock) {
                val call = Call(exchange.requestMethod, path.drop(3), query, body, System.currentTimeMillis())
                when (if (path.size >= 3 && path[0] == "v1") path[1] else null) {
                    "slot" -> relay.serve(path[2], call)
                    "handshake" -> letterbox.serve(path[2], call)
                    "published" -> links.serve(path[2], call)
                    else -> Answer(404)
                }
            }
        } catch (bad: IllegalArgumentException) {
            Answer(400, (bad.message ?: "bad request").encodeToByteArray(), "text/plain")
        } catch (failure: Exception) {
            Answer(500, failure.toString().encodeToByteArray(), "text/plain")
        }
        try {
            exchange.responseHeaders.set("Content-Type", answer.type)
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) exchange.responseBody.write(answer.body)
        } finally {
            exchange.close()
        }
    }

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    companion object {
        /**
         * Starts the stand-in on [port] of the loopback address, 0 picking a free one. With [doorbell]
         * the relay rings (counting the partners' push tokens as reached); without it a ping answers
         * 503, as a relay with no push service configured does. A relay device idle longer than
         * [idleLimit] is removed from its slot.
         */
        fun start(port: Int = 0, doorbell: Boolean = false, idleLimit: Duration = DEFAULT_IDLE_LIMIT): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val pool = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
            http.executor = pool
            val server = StandInServer(http, pool, doorbell, idleLimit)
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }
    }
}

/** One request as a service sees it: [rest] is the path after the resource id. */
internal class Call(
    val method: String,
    val rest: List<String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val now: Long,
) {
    fun required(name: String): String = requireNotNull(query[name]) { "missing ?$name=" }
}

/** A status, a body (empty for none) and its content type. */
internal class Answer(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/octet-stream")

internal fun jsonAnswer(element: JsonElement, status: Int = 200) =
    Answer(status, element.toString().encodeToByteArray(), "application/json")

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun hex(bytes: ByteArray): String = HexFormat.of().formatHex(bytes)

/** The handshake letterbox: named blobs under a rendezvous, each gone once its TTL runs out. */
internal class Letterbox {
    private class Letter(val bytes: ByteArray, val expiresAt: Long)

    private val rendezvous = mutableMapOf<String, MutableMap<String, Letter>>()

    fun serve(rdv: String, call: Call): Answer {
        require(RENDEZVOUS.matches(rdv)) { "a rendezvous is 64 lowercase hex characters" }
        rendezvous.values.forEach { box -> box.values.removeIf { it.expiresAt <= call.now } }
        val box = rendezvous.getOrPut(rdv) { mutableMapOf() }
        val name = call.rest.singleOrNull()
        if (name != null) require(NAME.matches(name)) { "a name matches ${NAME.pattern}" }
        val answer = when {
            name == null && call.rest.isEmpty() && call.method == "DELETE" -> Answer(204).also { box.clear() }
            name == null -> Answer(404)
            call.method == "PUT" -> {
                val ttl = call.required("ttl").toLong()
                require(ttl > 0 && call.body.isNotEmpty()) { "a letter needs a body and a ttl of a second or more" }
                box[name] = Letter(call.body, call.now + ttl * 1000)
                Answer(204)
            }
            call.method == "GET" -> box[name]?.let { Answer(200, it.bytes) } ?: Answer(404)
            call.method == "DELETE" -> Answer(204).also { box.remove(name) }
            else -> Answer(404)
        }
        rendezvous.values.removeIf { it.isEmpty() }
        return answer
    }

    private companion object {
        val RENDEZVOUS = Regex("^[0-9a-f]{64}$")
        val NAME = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
    }
}

/**
 * The event-link server: one versioned envelope per rid, held until it expires or is taken down,
 * and an inbox of replies per rid that the organiser reads and acknowledges up to an id.
 */
internal class PublishedLinks {
    private class Envelope(val bytes: ByteArray, val version: Int, val expiresAt: Long)

    private class Reply(val id: Long, val payload: ByteArray)

    private val envelopes = mutableMapOf<String, Envelope>()
    private val replies = mutableMapOf<String, MutableList<Reply>>()
    private var lastReplyId = 0L

    fun serve(rid: String, call: Call): Answer {
        require(RID.matches(rid)) { "a rid is 64 lowercase hex characters" }
        envelopes.values.removeIf { it.expiresAt <= call.now }
        val held = envelopes[rid]
        val inbox = call.rest == listOf("replies")
        return when {
            call.rest.isEmpty() && call.method == "PUT" -> {
                val version = call.required("version").toInt()
                val expires = call.required("expires").toLong()
                require(call.body.isNotEmpty()) { "an envelope is not empty" }
                if (held != null && version <= held.version) {
                    jsonAnswer(buildJsonObject { put("version", held.version) }, 409)
                } else {
                    envelopes[rid] = Envelope(call.body, version, expires)
                    jsonAnswer(buildJsonObject { put("version", version); put("expiresAt", expires) })
                }
            }
            call.rest.isEmpty() && call.method == "GET" -> held?.let { Answer(200, it.bytes) } ?: Answer(404)
            call.rest.isEmpty() && call.method == "DELETE" -> {
                envelopes.remove(rid)
                replies.remove(rid)
                Answer(if (held != null) 204 else 404)
            }
            inbox && call.method == "POST" -> {
                require(call.body.isNotEmpty()) { "a reply is not empty" }
                replies.getOrPut(rid) { mutableListOf() } += Reply(++lastReplyId, call.body)
                Answer(204)
            }
            inbox && call.method == "GET" -> jsonAnswer(
                buildJsonObject {
                    put("replies", JsonArray(replies[rid].orEmpty().map { reply ->
                        buildJsonObject { put("id", reply.id.toString()); put("payload", B64.encodeToString(reply.payload)) }
                    }))
                },
            )
            inbox && call.method == "DELETE" -> {
                val upTo = call.required("upTo").toLong()
                replies[rid]?.removeIf { it.id <= upTo }
                if (replies[rid].isNullOrEmpty()) replies.remove(rid)
                Answer(204)
            }
            else -> Answer(404)
        }
    }

    private companion object {
        val RID = Regex("^[0-9a-f]{64}$")
        val B64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }
}
