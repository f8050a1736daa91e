package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * One recurrence rule of an event.
 */
@Serializable
data class PublishedRulePart(
    /** The rule's token string. */
    val words: String,
    /** Whether this rule is an exclusion rule. */
    val exclusion: Boolean = false,
    /** Optional note attached to the rule. */
    val note: String? = null,
)
