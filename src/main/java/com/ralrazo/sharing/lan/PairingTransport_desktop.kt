package com.ralrazo.sharing.lan

/** Desktop provides no pairing transport. */
actual fun platformPairingTransport(): PairingTransport? = null
