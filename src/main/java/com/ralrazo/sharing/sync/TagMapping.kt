/*
 * Converts event tags to and from central records: recordId and tagId add and strip a fixed prefix
 * on the record id, fields writes the name, both colours as hex and the defaults under set field
 * keys, and rebuild reads those same fields back into a tag.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.models.EventTag
import com.ralrazo.models.TagDefaults
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedTagDefaults
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour

/**
 * An event tag and its central record.
 */
object TagMapping {

    private const val PREFIX = "tag:"

    fun recordId(tagId: String): String = PREFIX + tagId

    /**
     * Ids without the prefix give null, so "tag:work" gives "work" and "note:x" gives null.
     */
    fun tagId(recordId: String): String? =
        if (recordId.startsWith(PREFIX)) recordId.removePrefix(PREFIX) else null

    fun fields(tag: EventTag): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("TAG"),
        SharedField.TITLE to SharedValue.Text(tag.name),
        SharedField.COLOUR_LIGHT to SharedValue.Text(tag.lightModeColour.hex),
        SharedField.COLOUR_DARK to SharedValue.Text(tag.darkModeColour.hex),
        SharedField.TAG_DEFAULTS to SharedValue.TagDefaultsValue(
            SharedTagDefaults.of(tag.defaults)
        )
    )

    /** The tag a central record describes, or null when it does not hold enough. */
    fun rebuild(record: SharedRecord): EventTag? {
        // Each required value that is missing, or each colour that fails to parse, returns null
        // rather than a partial tag.
        val id = tagId(record.seriesId) ?: return null
        val name = record.text(SharedField.TITLE) ?: return null
        val light = Colour.fromHex(record.text(SharedField.COLOUR_LIGHT) ?: return null) ?: return null
        val dark = Colour.fromHex(record.text(SharedField.COLOUR_DARK) ?: return null) ?: return null
        // Missing or unreadable defaults fall back to TagDefaults() instead of rejecting the
        // record.
        val defaults = record.tagDefaults(SharedField.TAG_DEFAULTS)?.toTagDefaults() ?: TagDefaults()
        return EventTag(id = id, name = name, lightModeColour = light, darkModeColour = dark, defaults = defaults)
    }
}
