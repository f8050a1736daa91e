package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** A reply the host has pulled and decrypted. */
@Serializable
data class CollectedReply(
    val replier: String,   // who replied
    val answer: String,    // the flat answer
    val name: String? = null, // the guest's display name, if given
    val forVersion: Int,   // the version they answered
    val at: Long,
    val kind: String = "answer",
    val plusOne: PlusOneReport? = null, // what the guest said about a plus one
    val dates: List<String> = emptyList(), // the dates this answer is for
) {
    /** What they said for one date, worked out from the answer and the dates. */
    fun answerOn(date: String): String =
        answerOn(answer, dates, date)
}
