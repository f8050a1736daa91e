package com.ralrazo.sharing.relay

/**
 * Thrown by RelayFraming.decode when a batch ends mid-frame.
 */
class RelayException(message: String) : Exception(message)
