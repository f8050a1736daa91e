// Stand-in for the relay mailbox service (`/v1/slot/{slotId}/…`), whose protocol only
// relay/HttpRelayClient.kt defines; served by the stand-in server in StandInServer.kt. Devices
// idle past the server's idle limit are removed from their slot, as the client expects of a relay.
package standin.server

import java.nio.ByteBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

/**
 * The relay mailbox: per slot, lanes of opaque envelopes with their chain heads, each device's
 * posted cursor and push token, the membership log, one generation-stamped snapshot and the devices
 * asking to rejoin. A slot exists while it holds anything. When a call reaches a slot, its devices
 * idle longer than [idleLimitMillis] are removed first: cursor and push token dropped, lane kept,
 * listed under `removed` with the time. A device is active when a call names it: its state poll
 * (`?device=`), cursor, lane, push token, ring (`?from=`) or rejoin. A removed device that asked to
 * rejoin is no longer listed once it posts its cursor. Nothing is drained, so `drained` is never
 * sent (the client reads it as 0).
 */
internal class RelayMailbox(private val doorbell: Boolean, private val idleLimitMillis: Long) {
    /** A lane's envelopes by seq (from 0), and the head `sha256(previous head ‖ envelope)` folded over them from empty. */
    private class Lane {
        val envelopes = mutableListOf<ByteArray>()
        var head = ByteArray(0)

        /** Puts [batch] at seq [from]: nothing may be skipped, and what overlaps the held envelopes must equal them. */
        fun putAt(from: Int, batch: List<ByteArray>): Boolean {
            if (from !in 0..envelopes.size) return false
            val overlap = minOf(batch.size, envelopes.size - from)
            if ((0 until overlap).any { !batch[it].contentEquals(envelopes[from + it]) }) return false
            batch.drop(overlap).forEach { envelopes += it; head = sha256(head + it) }
            return true
        }
    }

    private class Snapshot(val generation: Int, val marks: JsonObject, val sealed: ByteArray)

    private class Slot {
        val lanes = sortedMapOf<String, Lane>()
        val cursors = sortedMapOf<String, JsonObject>()
        val push = sortedMapOf<String, String>()
        val rejoining = sortedMapOf<String, Long>()
        val lastSeen = sortedMapOf<String, Long>()
        val removed = sortedMapOf<String, Long>()
        var membership: ByteArray? = null
        var snapshot: Snapshot? = null

        val hasDevices get() = lanes.isNotEmpty() || cursors.isNotEmpty() || push.isNotEmpty()
        val isEmpty get() = !hasDevices && rejoining.isEmpty() && membership == null && snapshot == null

        fun clear() {
            lanes.clear(); cursors.clear(); push.clear(); rejoining.clear(); lastSeen.clear(); removed.clear()
            membership = null
            snapshot = null
        }

        /** Removes the devices idle longer than [limit] at [now]; one removed already keeps its first time. */
        fun removeIdle(now: Long, limit: Long) {
            lastSeen.filterValues { now - it > limit }.keys.forEach { device ->
                lastSeen.remove(device)
                cursors.remove(device)
                push.remove(device)
                removed.putIfAbsent(device, now)
            }
        }
    }

    private val slots = mutableMapOf<String, Slot>()

    fun serve(slotId: String, call: Call): Answer {
        val known = slots[slotId]
        val slot = known ?: Slot()
        slot.removeIdle(call.now, idleLimitMillis)
        caller(call)?.let { slot.lastSeen[it] = call.now }
        val answer = route(slot, known != null, call)
        slot.lanes.values.removeIf { it.envelopes.isEmpty() }
        if (slot.isEmpty) slots.remove(slotId) else slots[slotId] = slot
        return answer
    }

    /** The device a call names as its own: its state poll, cursor, lane writes, push token, ring or rejoin. */
    private fun caller(call: Call): String? {
        val rest = call.rest
        return when {
            rest == listOf("state") -> call.query["device"]
            rest == listOf("ping") -> call.query["from"]
            rest.size >= 2 && rest[0] == "lanes" && call.method != "GET" -> rest[1].takeIf { it.startsWith("device-") }?.removePrefix("device-")
            rest.size == 2 && rest[0] in listOf("cursor", "push", "rejoin") -> rest[1]
            else -> null
        }
    }

    private fun route(slot: Slot, known: Boolean, call: Call): Answer {
        val rest = call.rest
        val method = call.method
        val device = rest.getOrNull(1).orEmpty()
        return when {
            rest.isEmpty() && method == "DELETE" -> Answer(204).also { slot.clear() }
            rest == listOf("state") && method == "GET" -> if (known) jsonAnswer(state(slot)) else Answer(404)
            rest == listOf("lanes") && method == "GET" -> jsonAnswer(summaries(slot))
            rest.size == 2 && rest[0] == "lanes" -> lane(slot, rest[1], call)
            rest.size == 3 && rest[0] == "lanes" && method == "PUT" ->
                Answer(if (slot.lanes.getOrPut(rest[1], ::Lane).putAt(rest[2].toInt(), listOf(call.body))) 204 else 409)
            rest.size == 2 && rest[0] == "cursor" && method == "PUT" -> {
                slot.cursors[device] = Json.parseToJsonElement(call.body.decodeToString()).jsonObject
                    .also { cursor -> cursor.values.forEach { it.jsonObject } }
                // A device that posts its cursor again has caught up, so its rejoin is over and a
                // removal it rejoined from is let go.
                if (slot.rejoining.remove(device) != null) slot.removed.remove(device)
                Answer(204)
            }
            rest == listOf("cursors") && method == "GET" -> jsonAnswer(JsonObject(slot.cursors))
            rest.size == 2 && rest[0] == "push" && method == "PUT" -> {
                val token = call.body.decodeToString()
                require(token.isNotBlank()) { "a push token is not blank" }
                slot.push[device] = token
                Answer(204)
            }
            rest.size == 2 && rest[0] == "push" && method == "DELETE" -> Answer(204).also { slot.push.remove(device) }
            rest == listOf("ping") && method == "POST" -> ping(slot, call.required("from"))
            rest == listOf("membership") && method == "PUT" -> Answer(204).also { slot.membership = call.body }
            rest == listOf("membership") && method == "GET" -> slot.membership?.let { Answer(200, it) } ?: Answer(404)
            rest == listOf("snapshot") && method == "PUT" -> putSnapshot(slot, call)
            rest == listOf("snapshot") && method == "GET" -> slot.snapshot?.let { Answer(200, it.sealed) } ?: Answer(404)
            rest.size == 2 && rest[0] == "rejoin" && method == "PUT" -> when {
                !known -> Answer(404)
                device in slot.rejoining -> Answer(409)
                else -> Answer(204).also { slot.rejoining[device] = call.now }
            }
            rest.size == 2 && rest[0] == "device" && method == "DELETE" -> if (known) leave(slot, device) else Answer(404)
            else -> Answer(404)
        }
    }

    /** GET frames from `?since=` on, PUT a framed batch at `?from=` (409 when it would skip or differ), DELETE the lane. */
    private fun lane(slot: Slot, name: String, call: Call): Answer = when (call.method) {
        "GET" -> Answer(200, frame(slot.lanes[name]?.envelopes.orEmpty().drop(call.query["since"]?.toInt() ?: 0)))
        "PUT" -> Answer(if (slot.lanes.getOrPut(name, ::Lane).putAt(call.required("from").toInt(), unframe(call.body))) 204 else 409)
        "DELETE" -> Answer(204).also { slot.lanes.remove(name) }
        else -> Answer(404)
    }

    private fun summaries(slot: Slot) = buildJsonObject {
        slot.lanes.forEach { (name, lane) ->
            putJsonObject(name) {
                put("count", lane.envelopes.size)
                put("head", hex(lane.head))
            }
        }
    }

    private fun state(slot: Slot) = buildJsonObject {
        put("lanes", summaries(slot))
        put("cursors", JsonObject(slot.cursors))
        putJsonArray("push") { slot.push.keys.forEach { add(it) } }
        slot.membership?.let { put("membershipHead", hex(sha256(it))) }
        slot.snapshot?.let { held ->
            putJsonObject("snapshot") {
                put("generation", held.generation)
                put("marks", held.marks)
                put("size", held.sealed.size)
            }
        }
        putJsonObject("rejoining") { slot.rejoining.forEach { (device, at) -> put(device, at) } }
        putJsonObject("removed") { slot.removed.forEach { (device, at) -> put(device, at) } }
    }

    /** Counts the push tokens of the other devices as reached; 503 when the stand-in runs without a doorbell. */
    private fun ping(slot: Slot, from: String): Answer {
        if (!doorbell) return Answer(503)
        val reached = slot.push.keys.count { it != from }
        return jsonAnswer(buildJsonObject { put("delivered", reached); put("tokens", reached) })
    }

    /** Keeps the sealed snapshot unless a newer generation is held (409). */
    private fun putSnapshot(slot: Slot, call: Call): Answer {
        val generation = call.required("generation").toInt()
        val marks = Json.parseToJsonElement(call.required("marks")).jsonObject
            .also { marks -> marks.values.forEach { it.jsonPrimitive.int } }
        val held = slot.snapshot
        if (held != null && held.generation > generation) {
            return jsonAnswer(buildJsonObject { put("generation", held.generation) }, 409)
        }
        slot.snapshot = Snapshot(generation, marks, call.body)
        return Answer(204)
    }

    /** Forgets the device's token, cursor and lane; the slot dissolves when no other device is left in it. */
    private fun leave(slot: Slot, device: String): Answer {
        slot.push.remove(device)
        slot.cursors.remove(device)
        slot.rejoining.remove(device)
        slot.lastSeen.remove(device)
        slot.removed.remove(device)
        slot.lanes.remove("device-$device")
        val dissolved = !slot.hasDevices
        if (dissolved) slot.clear()
        return jsonAnswer(buildJsonObject { put("dissolved", dissolved) })
    }

    private fun frame(envelopes: List<ByteArray>): ByteArray {
        val out = ByteBuffer.allocate(envelopes.sumOf { 4 + it.size })
        envelopes.forEach { out.putInt(it.size).put(it) }
        return out.array()
    }

    private fun unframe(batch: ByteArray): List<ByteArray> {
        val buffer = ByteBuffer.wrap(batch)
        return buildList {
            while (buffer.hasRemaining()) {
                require(buffer.remaining() >= 4) { "truncated frame header" }
                val length = buffer.int
                require(length in 0..buffer.remaining()) { "truncated frame body" }
                add(ByteArray(length).also { buffer.get(it) })
            }
        }
    }
}
