package com.ralrazo.sharing.relay

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/**
 * JVM/Desktop implementation (OkHttp engine).
 *
 * Installs a fresh [RequestTiming] event listener for every call.
 */
fun sharingHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            // OkHttp calls this factory once per call, so each request gets its own RequestTiming
            // and concurrent calls share no timing state.
            eventListenerFactory { RequestTiming() }
        }
    }
}

/** ms elapsed since a [System.nanoTime] reading. */
fun millisSince(start: Long): Long = (System.nanoTime() - start) / 1_000_000

/** Shortens path segments longer than 16 chars to their first 8 chars plus an ellipsis. */
fun shortPath(path: String): String =
    path.split('/').joinToString("/") { seg ->
        if (seg.length > 16) seg.take(8) + "…" else seg
    }
