package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.HostedPlace
import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to defaults: no places, organiser notified.
 */
@Serializable
data class ReceivedHostPart(
    val places: Map<Int, HostedPlace> = emptyMap(),
    /**
     * Whether to notify the organiser. Defaults ON.
     */
    val tellOrganiser: Boolean = true,
)
