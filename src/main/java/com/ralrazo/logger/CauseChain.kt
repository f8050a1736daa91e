/*
 * Formats a throwable and its causes as one log line, which Logger appends after "cause:".
 */
package com.ralrazo.logger

/**
 * One line naming [t] and every throwable in its `cause` chain, outermost
 * first, for example `IOException: closed <- SocketException: reset`.
 * Null reads as `none`.
 */
fun causeChain(t: Throwable?): String {
    if (t == null) return "none"
    val seen = mutableListOf<Throwable>()
    var current: Throwable? = t
    // A cause can point back into the chain; each throwable is named once.
    while (current != null && seen.none { it === current }) {
        seen += current
        current = current.cause
    }
    return seen.joinToString(" <- ") { link ->
        val name = link.javaClass.simpleName.ifEmpty { link.javaClass.name }
        // A throwable without a message is shown by its name alone.
        link.message?.let { "$name: $it" } ?: name
    }
}
