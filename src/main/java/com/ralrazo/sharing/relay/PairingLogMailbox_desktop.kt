package com.ralrazo.sharing.relay

import io.ktor.client.HttpClient

/**
 * The desktop relay client, or `null` when one cannot be built.
 */
internal fun platformRelayHttpClient(): HttpClient? =
    try {
        sharingHttpClient()
    } catch (e: Throwable) {
        // Any build failure, errors included, becomes null, so publish throws and fetch returns
        // null.
        null
    }
