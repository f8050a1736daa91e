package com.ralrazo.sharing.sync

import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedValue

import kotlinx.serialization.json.Json

/**
 * Helpers over `invite-request:` records — see [InviteRequest].
 */
object InviteRequests {
    /**
     * Record ids are the request id behind this prefix, so request "abc" is stored as
     * "invite-request:abc".
     */
    private const val PREFIX = "invite-request:"

    /** Skips defaults when encoding; ignores unknown keys when decoding. */
    private val json = Json {
        // A null choices or guestList is left out of the text and decodes back to null through its
        // default.
        encodeDefaults = false
        // A request or answer with keys this class lacks still decodes instead of being dropped as
        // unreadable.
        ignoreUnknownKeys = true
    }

    /** The record id for one request. */
    fun recordId(requestId: String): String = PREFIX + requestId

    /** Fields carrying a request for the event's owner. */
    fun requestFields(request: InviteRequest): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("INVITE_REQUEST"),
        SharedField.INVITE_REQUEST to SharedValue.Text(json.encodeToString(InviteRequest.serializer(), request)),
    )

    /** Fields carrying an owner's answer to a request. */
    fun answerFields(answer: InviteAnswer): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("INVITE_REQUEST"),
        SharedField.INVITE_ANSWER to SharedValue.Text(json.encodeToString(InviteAnswer.serializer(), answer)),
    )

    /** Every request recorded in [state], answered or not, whoever sent it. */
    fun all(state: SyncState): List<AskedOfPhone> = state.records()
        .filter { it.relation == SharedRelation.INVITE_REQUEST }
        .mapNotNull { record ->
            val request = record.text(SharedField.INVITE_REQUEST)
                ?.let { runCatching { json.decodeFromString(InviteRequest.serializer(), it) }.getOrNull() }
                ?: return@mapNotNull null
            // An answer that is missing or fails to decode counts as no answer, so the request
            // stays in unanswered().
            val answer = record.text(SharedField.INVITE_ANSWER)
                ?.let { runCatching { json.decodeFromString(InviteAnswer.serializer(), it) }.getOrNull() }
            // The sender comes from the stamp on the request field. A record without that stamp is
            // skipped.
            val askedBy = record.stampOf(SharedField.INVITE_REQUEST)?.deviceId ?: return@mapNotNull null
            AskedOfPhone(request, answer, askedBy)
        }
        .sortedBy { it.request.at }

    /** Requests recorded in [state] that have no answer yet. */
    fun unanswered(state: SyncState): List<InviteRequest> =
        all(state).filter { it.answer == null }.map { it.request }

    /** Requests recorded in [state] that [deviceId] sent. */
    fun askedBy(state: SyncState, deviceId: String): List<AskedOfPhone> =
        all(state).filter { it.askedBy == deviceId }
}
