package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.LinkRecord
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedRelation
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/**
 * Запись с дайджестом приглашений события: поле RELATION и JSON урезанной копии события.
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
     * Копия события для дайджеста: у всех ссылок убраны лишние поля, список notes очищен.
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

    /** Дайджесты из всех записей INVITES; нечитаемые пропускаются. */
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
