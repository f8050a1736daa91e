// Stand-in for the outside developer-trace library `dev.diagnostics.stream`, which no package
// registry serves: its `LogStreamProtocol.TraceEvent` and `traceLine`, as the sharing trace
// calls them. Written from those calls; renders one plain `key=value` line per event.
package dev.diagnostics.stream

object LogStreamProtocol {

    /** One trace event: its [phase], when it happened, and whatever else is known. */
    data class TraceEvent(
        val phase: String,
        val atEpochMs: Long,
        val seriesId: String? = null,
        val lane: String? = null,
        val seq: Int? = null,
        val bytes: Int? = null,
        val contentHash: String? = null,
        val fieldHash: String? = null,
        val summary: String? = null,
        val hidden: Boolean? = null,
        val deleted: Boolean? = null,
        val outcome: String? = null,
        val edge: String? = null,
        val lanes: Map<String, String>? = null,
        val linkPhase: String? = null,
        val detail: String? = null,
        val attempts: Int? = null,
    )

    /** [event] as one line: `trace <phase> at=<ms>` and each given field as `key=value`. */
    fun traceLine(event: TraceEvent): String {
        val fields = listOf(
            "series" to event.seriesId,
            "lane" to event.lane,
            "seq" to event.seq,
            "bytes" to event.bytes,
            "content" to event.contentHash,
            "fields" to event.fieldHash,
            "summary" to event.summary?.let(::quoted),
            "hidden" to event.hidden,
            "deleted" to event.deleted,
            "outcome" to event.outcome,
            "edge" to event.edge,
            "lanes" to event.lanes?.entries?.joinToString(",", "{", "}") { "${it.key}=${it.value}" },
            "link" to event.linkPhase,
            "detail" to event.detail?.let(::quoted),
            "attempts" to event.attempts,
        )
        return buildString {
            append("trace ").append(event.phase).append(" at=").append(event.atEpochMs)
            for ((key, value) in fields) {
                if (value != null) append(' ').append(key).append('=').append(value)
            }
        }
    }

    /** Free text in quotes, with quotes, backslashes and line breaks escaped so the line stays one. */
    private fun quoted(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""
}
