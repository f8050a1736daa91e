/*
 * Holds a kotlinx-serializable list of date strings; a missing field decodes as empty.
 */
package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

@Serializable
data class ReceivedStruckPart(val dates: List<String> = emptyList())
