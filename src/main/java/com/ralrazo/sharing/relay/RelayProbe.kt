package com.ralrazo.sharing.relay

/**
 * Result of checking whether the relay can be reached.
 */
sealed interface RelayProbe {
    /** Not checked yet. */
    data object Untested : RelayProbe

    /** A check is in flight. */
    data object Testing : RelayProbe

    /**
     * The relay answered.
     *
     * @param service what answered.
     * @param millis how long the answer took, in milliseconds.
     */
    data class Reachable(
        val service: String,
        val millis: Long,
    ) : RelayProbe

    /**
     * Nothing answered; [reason] describes the failure.
     */
    data class Unreachable(
        val reason: String,
    ) : RelayProbe
}
