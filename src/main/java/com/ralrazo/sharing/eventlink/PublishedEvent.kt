package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The event as one share link shows it, sealed and published under that link. [contentVersion]
 * counts the editions whose timing or place changed, and [change] says what the latest one changed.
 */
@Serializable
data class PublishedEvent(
    val timing: PublishedTiming,
    val location: PublishedLocation? = null,
    val repeat: PublishedRepeat? = null,
    /** The notes sent with the event. */
    val info: List<PublishedNote>? = null,
    /** Names of the other guests, when they are shown. */
    val attendees: List<String>? = null,
    /** The link to join the event online. */
    val conference: String? = null,
    /** What was written only for this guest. */
    val invite: PublishedInvite? = null,
    /** The guest's ticket. */
    val pass: PublishedTicket? = null,
    /** How replies are taken, when the link takes them. */
    val answers: PublishedReplies? = null,
    val contributions: List<String> = emptyList(),
    val options: List<String> = emptyList(),
    val change: PublishedChange? = null,
    val contentVersion: Int = 0,
    val publishedAt: Long = 0L,
    val expiresAt: Long = 0L,
) {
    /** UTF-8 JSON, read back by [decode]. */
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        /**
         * The JSON settings shared by everything sealed under a share link. Unknown keys are
         * skipped, so an edition written by a newer app still reads.
         */
        val codec: Json = Json { ignoreUnknownKeys = true }

        /** Throws when [bytes] are not a published event. */
        fun decode(bytes: ByteArray): PublishedEvent = codec.decodeFromString(serializer(), bytes.decodeToString())
    }
}

/**
 * When a published event happens, read in [timeZone]. Dates are ISO `yyyy-MM-dd`, so their text
 * order is date order; [dates] lists every date offered, so a repeating event can drop one.
 */
@Serializable
data class PublishedTiming(
    val startDate: String,
    val startTime: String? = null,
    val endDate: String? = null,
    val endTime: String? = null,
    val allDay: Boolean = false,
    val dates: List<String> = emptyList(),
    val timeZone: String = "UTC",
)

/**
 * Toggles [answer] between "GOING" and "CANT_MAKE_IT" when [date] is one of [dates];
 * otherwise returns [answer] unchanged.
 */
fun answerOn(answer: String, dates: List<String>, date: String): String =
    if (date !in dates) answer
    else if (answer == "GOING") "CANT_MAKE_IT"
    else "GOING"
