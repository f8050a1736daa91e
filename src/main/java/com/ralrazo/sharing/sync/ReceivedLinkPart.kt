package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/**
 * The link part of a mirrored received invitation: its fragment and replier.
 */
@Serializable
data class ReceivedLinkPart(
    val fragment: String,
    val replier: String,
)
