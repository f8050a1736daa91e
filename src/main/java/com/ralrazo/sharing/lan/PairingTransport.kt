package com.ralrazo.sharing.lan

import org.layeredencryption.FrameChannel

/** Opens the frame channel that the LAN pairing client drives. */
interface PairingTransport {
    /** Host a pairing session under [instanceName] and wait up to [timeoutMillis] for a peer. */
    suspend fun host(instanceName: String, timeoutMillis: Long): FrameChannel

    /** Connect to the pairing session advertised as [instanceName] within [timeoutMillis]. */
    suspend fun connect(instanceName: String, timeoutMillis: Long): FrameChannel

    /** Clean up any handles. */
    fun close()
}
