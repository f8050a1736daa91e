package com.ralrazo.sharing.relay

import io.ktor.client.HttpClient

/**
 * An intermediary that owns its own [HttpClient]: closing the intermediary
 * closes that client.
 */
internal class OwnedClientIntermediary(
    private val http: HttpClient,
    baseUrl: String,
    rendezvous: String,
) : HandshakeIntermediary by HttpHandshakeIntermediary(http, baseUrl, rendezvous) {
    /**
     * Replaces the delegated close, so closing releases the owned HTTP client.
     */
    override fun close() = http.close()
}
