package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * A replier's copy of a received event. [rid] identifies the record,
 * [fragment] and [version] describe the received copy, and [blob] holds
 * the encoded [PublishedEvent].
 */
@Serializable
data class ReceivedEvent(
    val rid: String,
    val fragment: String,
    val version: Int,
    val blob: String,
    val replier: String,
    val answer: String? = null,
    val answeredAt: Long? = null,
    val answerDates: List<String> = emptyList(),
    val takenDown: Boolean = false,
    val calendarEventId: String? = null,
    val answerClearedAt: Long? = null,
    val movedOn: Boolean = false,
    val plusOneName: String? = null,
    /** The event's places, keyed by index. */
    val places: Map<Int, HostedPlace> = emptyMap(),
    /** Whether the organiser is told about the answer; on by default. */
    val tellOrganiser: Boolean = true,
    /** Calendar event ids of the copies made for this event. */
    val copyEventIds: List<String> = emptyList(),
    /** Null until it has been asked whether to add the event to the calendar. */
    val calendarAsked: Boolean? = null,
    /** What the calendar copies are anchored to, when a mirrored calendar part was taken. */
    val calendarSource: String? = null,
    val struckDates: List<String> = emptyList(),
    val struckEventIds: List<String> = emptyList(),
) {
    /** Decodes [blob] into the published event. */
    val event: PublishedEvent get() = PublishedEvent.decode(blob.encodeToByteArray())
}
