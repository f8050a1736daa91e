package com.ralrazo.sharing.relay

/**
 * The relay channel failed: a frame could not be posted, or what arrived does not add up.
 */
open class RelayChannelException(message: String, cause: Throwable? = null) : Exception(message, cause)
