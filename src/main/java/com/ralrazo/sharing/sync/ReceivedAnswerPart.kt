/*
 * Carries one received answer's fields; every property has a default, so kotlinx.serialization
 * decoding fills absent keys with null or an empty list.
 */
package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

@Serializable
data class ReceivedAnswerPart(
    val answer: String? = null,
    val answeredAt: Long? = null,
    val answerDates: List<String> = emptyList(),
    val answerClearedAt: Long? = null,
    val plusOneName: String? = null
)
