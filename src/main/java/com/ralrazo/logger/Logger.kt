/*
 * Writes the program's log lines to standard error. debug, warning and error differ only in the
 * level word they pass, and all three hand their arguments to write, which puts the parts together
 * in one fixed order and prints the line in a single call. A cause is rendered through causeChain.
 */
package com.ralrazo.logger

/**
 * The program's log. Each call writes one line to standard error, where a
 * person running the program sees it:
 *
 * `LEVEL TAG [filterTag] message data=… event=… cause: …`
 *
 * The bracketed sub-tag, the data, the event id and the cause chain appear
 * only when given.
 */
object Logger {

    /** A step worth tracing. */
    fun debug(
        tag: LogTags,
        message: String,
        filterTag: String? = null,
        cause: Throwable? = null,
        data: Any? = null,
        eventId: String? = null,
    ) = write("DEBUG", tag, message, filterTag, cause, data, eventId)

    /** Something went wrong and was handled. */
    fun warning(
        tag: LogTags,
        message: String,
        filterTag: String? = null,
        cause: Throwable? = null,
        data: Any? = null,
        eventId: String? = null,
    ) = write("WARNING", tag, message, filterTag, cause, data, eventId)

    /** Something failed. */
    fun error(
        tag: LogTags,
        message: String,
        filterTag: String? = null,
        cause: Throwable? = null,
        data: Any? = null,
        eventId: String? = null,
    ) = write("ERROR", tag, message, filterTag, cause, data, eventId)

    /**
     * All three public levels funnel through here, so the line layout changes in one place.
     */
    private fun write(
        level: String,
        tag: LogTags,
        message: String,
        filterTag: String?,
        cause: Throwable?,
        data: Any?,
        eventId: String?,
    ) {
        val line = buildString {
            append(level).append(' ').append(tag.name)
            // Each optional part is appended only when it is not null, so an absent part leaves no
            // empty label behind.
            filterTag?.let { append(" [").append(it).append(']') }
            append(' ').append(message)
            // data is appended by its toString, so whatever that returns lands in the log as it
            // is.
            data?.let { append(" data=").append(it) }
            eventId?.let { append(" event=").append(it) }
            cause?.let { append(" cause: ").append(causeChain(it)) }
        }
        // The line is built in full and then printed in one call rather than piece by piece.
        System.err.println(line)
    }
}
