/*
 * Serializable tag holding an id, a name, and separate light and dark colour hex strings.
 */
package com.ralrazo.sharing.sync.models

import kotlinx.serialization.Serializable

@Serializable
data class SharedTag(
    val id: String,
    val name: String,
    val lightColourHex: String,
    val darkColourHex: String,
)
