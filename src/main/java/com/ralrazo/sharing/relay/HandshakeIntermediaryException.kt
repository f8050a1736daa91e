package com.ralrazo.sharing.relay

/**
 * Raised when the handshake transport itself fails, as opposed to a single
 * step timing out.
 */
class HandshakeIntermediaryException(
    message: String,
) : Exception(message)
