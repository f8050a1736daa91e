package com.ralrazo.logger

/**
 * A part of the program that can feed the developer trace. The host app
 * installs the digest to use and the sink that receives each trace line.
 */
interface TraceSource {
    /** Starts tracing: [hash] digests bytes (SHA-256), [emit] receives each line. */
    fun install(hash: (ByteArray) -> ByteArray, emit: (String) -> Unit)

    /** Stops tracing and forgets what [install] gave. */
    fun uninstall()
}
