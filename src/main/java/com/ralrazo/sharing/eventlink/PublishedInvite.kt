package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/** The published invite: optional name and "guest of" lines, a personal note, display fields,
 *  plus-one places, the RSVP reply target and a ticket-on-accept flag. */
@Serializable
data class PublishedInvite(
    /** Display name, if any. */
    val name: String? = null,
    /** "A guest of …" line, if any. */
    val guestOf: String? = null,
    /** Optional personal-note message. */
    val personalNote: String? = null,
    /** Chosen display fields. */
    val details: List<PublishedField> = emptyList(),
    /** Plus-one places. */
    val plusOnes: List<PublishedPlusOnePlace> = emptyList(),
    /** RSVP reply target: [REPLY_TO_ORGANISER] or [REPLY_TO_HOST]. */
    val replyTo: String = REPLY_TO_ORGANISER,
    /** Whether accepting the invite entitles the guest to a ticket. */
    val ticketOnAccept: Boolean = false,
) {
    /**
     * replyTo is a plain String, so nothing here rejects values other than these two constants.
     */
    companion object {
        /**
         * This is the default for replyTo, and serialization writes these literals as-is, so
         * changing them changes the encoded invite.
         */
        const val REPLY_TO_ORGANISER = "organiser"
        const val REPLY_TO_HOST = "host"
    }
}
