package com.ralrazo.sharing.lan

/** Desktop provides no pairing transport. */
fun platformPairingTransport(): PairingTransport? = null
