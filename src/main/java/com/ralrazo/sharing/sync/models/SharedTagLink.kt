/*
 * Converts between EventLink and this serializable record by copying each field, with the kind
 * enum carried as its name string.
 */
package com.ralrazo.sharing.sync.models

import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import kotlinx.serialization.Serializable

/** Wire form of [EventLink]. */
@Serializable
data class SharedTagLink(
    val id: String,
    val url: String,
    val kind: String = "OTHER",
    val title: String = "",
) {
    /**
     * Kind is the only field parsed rather than copied.
     */
    fun toEventLink(): EventLink = EventLink(
        id = id,
        url = url,
        // Unknown kind names fall back to OTHER.
        kind = runCatching { LinkKind.valueOf(kind) }.getOrDefault(LinkKind.OTHER),
        title = title,
    )

    companion object {
        // Stores kind as its enum name, so LinkKind.OTHER becomes "OTHER", which toEventLink reads
        // back as the same kind.
        fun of(link: EventLink): SharedTagLink = SharedTagLink(
            id = link.id,
            url = link.url,
            kind = link.kind.name,
            title = link.title,
        )
    }
}
