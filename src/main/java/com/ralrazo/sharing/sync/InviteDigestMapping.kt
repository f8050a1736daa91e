package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/**
 * The record holding an event's invite digest: the RELATION field and a trimmed copy's JSON.
 */
object InviteDigestMapping {

    private const val PREFIX = "invites:"

    /**
     * ignoreUnknownKeys lets digests with extra keys still decode; encodeDefaults = false leaves
     * properties equal to their defaults out of the text.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * One id per event, so each event maps to a single digest record.
     */
    fun recordId(eventId: String): String = PREFIX + eventId

    /**
     * The event's copy for the digest: every link loses its extra fields, and notes is emptied.
     */
    fun digestOf(shared: SharedEvent): SharedEvent = shared.copy(
        invites = shared.invites.map { invite ->
            invite.copy(
                link = trimmed(invite.link),
                places = invite.places.map { place ->
                    place.copy(links = place.links.map { trimmed(it) })
                },
            )
        },
        anyone = shared.anyone?.let { it.copy(link = trimmed(it.link)) },
        notes = emptyList(),
    )

    fun fields(shared: SharedEvent): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("INVITES"),
        SharedField.INVITE_DIGEST to SharedValue.Text(json.encodeToString(SharedEvent.serializer(), digestOf(shared))),
    )

    fun records(state: SyncState): List<SharedRecord> =
        state.records().filter { it.relation == SharedRelation.INVITES }

    /** The digests from every INVITES record; unreadable ones are skipped. */
    fun readAll(state: SyncState): List<SharedEvent> = records(state).mapNotNull { read(it) }

    /**
     * Null when the field is missing or its JSON fails to decode.
     */
    fun read(record: SharedRecord): SharedEvent? =
        record.text(SharedField.INVITE_DIGEST)?.let { runCatching { json.decodeFromString<SharedEvent>(it) }.getOrNull() }

    /**
     * Only url and code are cleared, so each link's other fields stay in the digest while its URL
     * and code are left out.
     */
    private fun trimmed(record: LinkRecord): LinkRecord = record.copy(url = null, code = null)
}
