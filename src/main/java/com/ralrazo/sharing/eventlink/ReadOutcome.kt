/*
 * Names the six ways reading a shared event can end; all but MissingKey carry the received event
 * involved, which may be null for TakenDown, CannotOpen and Offline.
 */
package com.ralrazo.sharing.eventlink

sealed interface ReadOutcome {
    data class Opened(val received: ReceivedEvent, val change: ReceivedChange?) : ReadOutcome
    data class MovedOn(val received: ReceivedEvent) : ReadOutcome
    data class TakenDown(val kept: ReceivedEvent?) : ReadOutcome
    data class CannotOpen(val failure: SealFailure, val held: ReceivedEvent?) : ReadOutcome
    data class Offline(val held: ReceivedEvent?) : ReadOutcome
    data object MissingKey : ReadOutcome
}
