/*
 * Times sharing HTTP calls with OkHttp's EventListener callbacks and logs the outcome of each
 * through SharingLog.
 */
package com.ralrazo.sharing.relay

import com.ralrazo.sharing.SharingLog
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener

/**
 * Logs each sharing HTTP call's method, shortened path and duration. One instance serves one call.
 */
class RequestTiming : EventListener() {
    /**
     * A single field holds the start, which is why an instance cannot time two calls at once.
     */
    private var start = 0L

    /**
     * callStart records the time that callEnd and callFailed measure from.
     */
    override fun callStart(call: Call) {
        start = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        SharingLog.d("HTTP ${describe(call)} took ${millisSince(start)} ms")
    }

    /**
     * A failed call is logged at the same debug level as a finished one, with the exception's
     * message appended.
     */
    override fun callFailed(call: Call, ioe: IOException) {
        SharingLog.d("HTTP ${describe(call)} failed after ${millisSince(start)} ms: ${ioe.message}")
    }

    private fun describe(call: Call): String =
        call.request().method + " " + shortPath(call.request().url.encodedPath)
}
