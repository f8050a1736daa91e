package com.ralrazo.sharing.relay

/**
 * A frame arrived but would not open: the other side used a different code, or the blob was
 * altered.
 */
class RelayCodeRejected(message: String, cause: Throwable?) : RelayChannelException(message, cause)
