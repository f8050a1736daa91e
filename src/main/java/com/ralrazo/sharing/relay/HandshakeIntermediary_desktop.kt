package com.ralrazo.sharing.relay

/**
 * Desktop: an owned-client intermediary over the shared sharing HTTP client.
 */
fun platformHandshakeIntermediary(
    baseUrl: String,
    rendezvous: String,
): HandshakeIntermediary? =
    OwnedClientIntermediary(sharingHttpClient(), baseUrl, rendezvous)
