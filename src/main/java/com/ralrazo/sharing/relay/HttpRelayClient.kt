/*
 * Implements RelayClient over HTTP against one relay slot, with every request built from the slot
 * root path. Responses are sorted by status: 404 becomes null on reads, 409 becomes false on
 * conditional writes, and any other non-success status throws RelayException. Lane envelopes
 * travel as bytes framed with RelayFraming, and membership logs and snapshots travel as opaque
 * byte arrays. Lane summaries and cursors come back as JSON objects and are read field by field
 * through parseSummaries. The only state is the constructor values and a fixed Json configuration,
 * so calls need no particular order on this side.
 */
package com.ralrazo.sharing.relay

import com.ralrazo.sharing.sync.LaneSummary
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLQueryComponent
import io.ktor.http.isSuccess
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.layeredencryption.envelope.LaneEnvelope

/**
 * Relay client over HTTP: each call maps to one request under `/v1/slot/{slotId}`.
 */
class HttpRelayClient(
    private val http: HttpClient,
    private val baseUrl: String,
    private val slotId: String,
    /**
     * This device's identity, sent as `?device=` on each `state()` poll. Null sends the poll
     * without it.
     */
    private val deviceId: String? = null,
) : RelayClient {

    /**
     * Unknown keys are ignored so that extra fields in relay responses do not make RelayState
     * decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Built once and reused by putSnapshot to encode the marks map as a JSON object of lane to
     * integer.
     */
    private val marksSerializer: KSerializer<Map<String, Int>> = MapSerializer(String.serializer(), Int.serializer())

    /**
     * trimEnd keeps a trailing slash from doubling, so a base of "host/" with slot "abc" gives
     * "host/v1/slot/abc". The getter rebuilds the string on each access.
     */
    private val slotRoot get() = "${baseUrl.trimEnd('/')}/v1/slot/$slotId"

    override suspend fun state(): RelayState? {
        // Annotate the poll with our device id when one is known.
        val query = deviceId?.let { "?device=$it" }.orEmpty()
        val response = http.get("$slotRoot/state$query")
        if (response.status == HttpStatusCode.NotFound) return null
        if (!response.status.isSuccess()) throw RelayException("state: ${response.status}")
        // A body that fails to decode also yields null, so callers get the same result for a
        // missing slot and an unreadable state.
        return runCatching { json.decodeFromString<RelayState>(text(response)) }.getOrNull()
    }

    override suspend fun uploadBatch(lane: String, from: Int, envelopes: List<LaneEnvelope>): Boolean {
        // An empty batch sends no request and counts as success.
        if (envelopes.isEmpty()) return true
        // All envelopes go in one body, framed in list order. 409 is returned as false rather than
        // thrown, which keeps a rejected position apart from a transport failure.
        val response = http.put("$slotRoot/lanes/$lane?from=$from") {
            setBody(RelayFraming.encode(envelopes.map { it.serialise() }))
        }
        if (response.status == HttpStatusCode.Conflict) return false
        if (!response.status.isSuccess()) throw RelayException("upload $lane from $from: ${response.status}")
        return true
    }

    override suspend fun laneSummaries(): Map<String, LaneSummary> {
        // text throws on a non-success status, and jsonObject throws if the body is not a JSON
        // object.
        val text = text(http.get("$slotRoot/lanes"))
        val obj = json.parseToJsonElement(text).jsonObject
        return parseSummaries(obj)
    }

    override suspend fun fetchSince(lane: String, since: Int): List<LaneEnvelope> {
        val response = http.get("$slotRoot/lanes/$lane?since=$since")
        if (!response.status.isSuccess()) throw RelayException("fetch $lane: ${response.status}")
        // Decoding here is the counterpart of RelayFraming.encode in uploadBatch.
        return RelayFraming.decode(response.readRawBytes())
    }

    override suspend fun upload(envelope: LaneEnvelope): Boolean {
        // Unlike uploadBatch, the single envelope is addressed by lane and seq in the path, and
        // its serialised bytes are sent without framing.
        val response = http.put("$slotRoot/lanes/${envelope.lane}/${envelope.seq}") {
            setBody(envelope.serialise())
        }
        if (response.status == HttpStatusCode.Conflict) return false
        if (!response.status.isSuccess()) throw RelayException("upload ${envelope.lane}/${envelope.seq}: ${response.status}")
        return true
    }

    override suspend fun postCursor(deviceId: String, summaries: Map<String, LaneSummary>) {
        // Hand-rolled JSON `{lane: {count, head}}`, lanes sorted by name.
        val body = summaries.entries.sortedBy { it.key }.joinToString(",", "{", "}") { (lane, s) ->
            "\"$lane\":{\"count\":${s.count},\"head\":\"${s.head}\"}"
        }
        // The deviceId parameter shadows the constructor field, so the cursor is stored under the
        // caller's id. Sorting makes equal maps give equal bodies, so {b:(2,x), a:(1,y)} is sent
        // as {"a":{"count":1,"head":"y"},"b":{"count":2,"head":"x"}}.
        val response = http.put("$slotRoot/cursor/$deviceId") { setBody(body) }
        if (!response.status.isSuccess()) throw RelayException("cursor: ${response.status}")
    }

    override suspend fun cursors(): Map<String, Map<String, LaneSummary>> {
        val obj = json.parseToJsonElement(text(http.get("$slotRoot/cursors"))).jsonObject
        // Each top-level key maps to that device's lane summaries. A value that is not an object
        // throws.
        return obj.mapValues { (_, v) ->
            parseSummaries(v.jsonObject)
        }
    }

    override suspend fun putPushToken(deviceId: String, token: String) {
        val response = http.put("$slotRoot/push/$deviceId") { setBody(token) }
        if (!response.status.isSuccess()) throw RelayException("push token: ${response.status}")
    }

    override suspend fun deletePushToken(deviceId: String) {
        val response = http.delete("$slotRoot/push/$deviceId")
        if (!response.status.isSuccess()) throw RelayException("forget token: ${response.status}")
    }

    override suspend fun clearLane(lane: String) {
        val response = http.delete("$slotRoot/lanes/$lane")
        if (!response.status.isSuccess()) throw RelayException("clear lane: ${response.status}")
    }

    override suspend fun dissolve() {
        val response = http.delete(slotRoot)
        if (!response.status.isSuccess()) throw RelayException("dissolve slot: ${response.status}")
    }

    override suspend fun leave(deviceId: String): Boolean {
        val response = http.delete("$slotRoot/device/$deviceId")
        // A 404 defers to the interface's default behaviour.
        if (response.status == HttpStatusCode.NotFound) return super.leave(deviceId)
        // The status is checked before the body is read, so a failed leave never reaches the
        // dissolved flag.
        if (!response.status.isSuccess()) throw RelayException("leave slot: ${response.status}")
        // A missing or unreadable `dissolved` counts as false.
        val body = runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
        return body?.get("dissolved")?.jsonPrimitive?.booleanOrNull ?: false
    }

    // ---- membership ----

    override suspend fun putMembership(log: ByteArray) {
        val response = http.put("$slotRoot/membership") { setBody(log) }
        if (!response.status.isSuccess()) throw RelayException("put membership: ${response.status}")
    }

    override suspend fun membership(): ByteArray? {
        val response = http.get("$slotRoot/membership")
        // Null keeps "no membership log stored" apart from a relay error.
        if (response.status == HttpStatusCode.NotFound) return null
        if (!response.status.isSuccess()) throw RelayException("membership: ${response.status}")
        return response.readRawBytes()
    }

    // ---- generation-stamped snapshot ----

    override suspend fun putSnapshot(generation: Int, marks: Map<String, Int>, sealed: ByteArray): Boolean {
        // The marks map travels JSON-encoded in a query parameter.
        val marksParam = json.encodeToString(marksSerializer, marks).encodeURLQueryComponent()
        // encodeURLQueryComponent escapes the braces, quotes and colons of the JSON, so {"a":3}
        // travels as %7B%22a%22%3A3%7D.
        val response = http.put("$slotRoot/snapshot?generation=$generation&marks=$marksParam") {
            setBody(sealed)
        }
        // A 409 here means the relay refused this generation, and it is reported as false for the
        // caller to handle.
        if (response.status == HttpStatusCode.Conflict) return false
        if (!response.status.isSuccess()) throw RelayException("put snapshot: ${response.status}")
        return true
    }

    override suspend fun snapshot(): ByteArray? {
        val response = http.get("$slotRoot/snapshot")
        // As with membership, a 404 means no snapshot is stored and yields null.
        if (response.status == HttpStatusCode.NotFound) return null
        if (!response.status.isSuccess()) throw RelayException("snapshot: ${response.status}")
        return response.readRawBytes()
    }

    override suspend fun requestRejoin(deviceId: String) {
        val response = http.put("$slotRoot/rejoin/$deviceId")
        if (response.status == HttpStatusCode.Conflict) return  // 409 is not an error here
        if (!response.status.isSuccess()) throw RelayException("rejoin: ${response.status}")
    }

    override suspend fun ping(fromDeviceId: String): DoorbellOutcome {
        // The sender id goes in the query string as given, without encoding.
        val response = http.post("$slotRoot/ping?from=$fromDeviceId")
        // 503: the relay has no push doorbell configured; not an error.
        if (response.status == HttpStatusCode.ServiceUnavailable) return DoorbellOutcome.Unconfigured
        if (!response.status.isSuccess()) throw RelayException("ping: ${response.status}")
        // Body `{delivered, tokens}`; missing or unreadable fields stay null.
        val body = runCatching { json.parseToJsonElement(text(response)).jsonObject }.getOrNull()
        // Rung is returned even when the body is unreadable, with both counts null. The relay's
        // "tokens" field fills registered.
        return DoorbellOutcome.Rung(
            delivered = body?.get("delivered")?.jsonPrimitive?.intOrNull,
            registered = body?.get("tokens")?.jsonPrimitive?.intOrNull,
        )
    }

    /**
     * Guards callers that read the body without checking the status first, such as laneSummaries
     * and cursors. For the others the check repeats one already made.
     */
    private suspend fun text(response: HttpResponse): String {
        if (!response.status.isSuccess()) throw RelayException("relay said ${response.status}")
        return response.bodyAsText()
    }

    private fun parseSummaries(root: JsonObject): Map<String, LaneSummary> =
        root.mapValues { (_, v) ->
            val o = v.jsonObject
            LaneSummary(
                count = o["count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                head = o["head"]?.jsonPrimitive?.content ?: "",
            )
        }
}
