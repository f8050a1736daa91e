package com.ralrazo.sharing.relay

/**
 * Thrown when the relay answers a request with a failure status, or when
 * RelayFraming.decode finds a batch that ends mid-frame.
 */
class RelayException(message: String) : Exception(message)
