@file:JvmName("CeremonyTraceKt")

package com.ralrazo.sharing

import java.util.concurrent.CancellationException

/**
 * Passes a failure through, but never a cancellation.
 *
 * Inside a trace's step: `attempt().rethrowIfCancelled(this)`.
 *
 * A CancellationException captured in a Result is rethrown (after noting
 * it on the trace) so that coroutine cancellation is not swallowed; any
 * other outcome is returned unchanged.
 */
inline fun <T> Result<T>.rethrowIfCancelled(trace: CeremonyTrace): Result<T> {
    val cause = exceptionOrNull()
    // On the JVM, the coroutine CancellationException is this same type, so coroutine cancellation
    // is caught here.
    if (cause is CancellationException) {
        trace.cancelled()
        // Rethrowing keeps the coroutine cancelled instead of turning cancellation into a failed
        // Result.
        throw cause
    }
    return this
}
