package com.ralrazo.sharing.relay

/**
 * What a [Doorbell.ring] accomplished, so the push primitive can tell
 * "rung" from "could not ring".
 *
 *  - [Rung]: the ring was sent. The two counts are what the relay reported
 *    at ring time: `delivered` is how many devices it reached, `registered`
 *    how many were eligible to receive it. Either may be absent.
 *  - [Unconfigured]: this is not a doorbell-capable mailbox. Not a failure.
 */
sealed interface DoorbellOutcome {

    /**
     * Counts are nullable because the relay may leave either out; null means unreported, not zero.
     */
    data class Rung(
        val delivered: Int?,
        val registered: Int?,
    ) : DoorbellOutcome

    /**
     * Callers should treat this as a normal result rather than a failed ring.
     */
    data object Unconfigured : DoorbellOutcome
}
