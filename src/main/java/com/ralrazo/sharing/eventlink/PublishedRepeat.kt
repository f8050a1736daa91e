/*
 * Serializable record of a published repeat rule: its DSL text, wording, parts, optional rrule and
 * exception dates.
 */
package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the others are required.
 */
@Serializable
data class PublishedRepeat(
    val dslRule: String,
    val inWords: String,
    val parts: List<PublishedRulePart>,
    val rrule: String? = null,
    val fidelity: String,
    val exDates: List<String> = emptyList(),
    val asTyped: String? = null,
)
