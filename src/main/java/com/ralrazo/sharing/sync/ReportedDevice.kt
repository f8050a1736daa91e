package com.ralrazo.sharing.sync

/**
 * A reported device: its info, when it was last seen and when it last asked
 * for a lock, each possibly unknown.
 */
data class ReportedDevice(
    val info: DeviceInfo?,
    val seenAtMillis: Long?,
    val lockRequestedAtMillis: Long?,
)
