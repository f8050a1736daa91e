package com.ralrazo.sharing.relay

/**
 * The moment a mailbox operation outwaits its caller.
 */
class RelayChannelTimeout(message: String, val midCeremony: Boolean = false) : Exception(message)
