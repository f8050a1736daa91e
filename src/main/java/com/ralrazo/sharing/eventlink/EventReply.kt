package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A viewer's answer sent back to the host.
 *
 * [replier] is the id of the invitee who replied. [name] is that viewer's optional name, `null`
 * when they gave none.
 *
 * [forVersion] is the revision of the event the reply answered.
 */
@Serializable
data class EventReply(
    val replier: String,
    val answer: String,
    val name: String? = null,
    val forVersion: Int,
    val at: Long,
    // Tags what this reply carries; when absent it is a plain answer.
    val kind: String = KIND_ANSWER,
    val plusOne: PlusOneReport? = null,
    /**
     * The dates [answer] was given for; empty by default.
     */
    val dates: List<String> = emptyList(),
) {
    /**
     * Written as UTF-8 text through the shared PublishedEvent codec, so decode must read it back
     * with that same codec.
     */
    fun encode(): ByteArray =
        PublishedEvent.codec.encodeToString(serializer(), this).toByteArray()

    /**
     * The answer that applies on [date].
     */
    fun answerOn(date: String): String = answerOn(answer, dates, date)

    companion object {
        const val GOING = "GOING"
        const val CANT_MAKE_IT = "CANT_MAKE_IT"
        const val KIND_PLUS_ONE = "plusOne"
        const val KIND_ANSWER = "answer"

        // Bytes are read as UTF-8; a payload the codec cannot parse makes decodeFromString throw
        // rather than return a partial reply.
        fun decode(bytes: ByteArray): EventReply =
            PublishedEvent.codec.decodeFromString(serializer(), bytes.decodeToString())
    }
}
