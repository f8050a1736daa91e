package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * An invited guest with their field [values], an optional [personalNote], whether they hold a
 * [ticket], an optional [reference] alias and the [link] record that collects their replies.
 */
@Serializable
data class Invite(
    val id: String,
    val name: String,
    val values: Map<String, String> = emptyMap(),
    val personalNote: String? = null,
    val ticket: Boolean = false,
    val reference: String? = null,
    val plusOnes: Int = 0,
    val link: LinkRecord,
    /** Where each of their plus-ones is placed; a plus-one with no entry is unplaced. */
    val places: List<PlusOnePlace> = emptyList(),
) {
    /**
     * The latest reply of kind "answer" on this guest's link record, or null if there is none.
     */
    fun getAnswer(): CollectedReply? =
        link.replies.asSequence().filter { it.kind == "answer" }.maxByOrNull { it.at }

    /** What this guest answered for the given occurrence date, or their overall answer if [date] is null. */
    fun answerOn(date: String?): String? {
        // A guest with no reply of kind "answer" yields null for every date.
        val reply = getAnswer() ?: return null
        // Only the latest "answer" reply is consulted, even for a specific date, so an older reply
        // that covered this date is ignored.
        return if (date == null) reply.answer else reply.answerOn(date)
    }
}
