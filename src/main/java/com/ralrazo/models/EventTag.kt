/*
 * Describes a tag with its two theme colours and its defaults, and provides a helper that drops
 * duplicate tags.
 */
package com.ralrazo.models

import com.ralrazo.ui.colours.Colour

/** A tag with a colour per theme and the [defaults] it gives new entries. */
data class EventTag(
    val id: String,
    val name: String,
    val lightModeColour: Colour,
    val darkModeColour: Colour,
    val defaults: TagDefaults = TagDefaults(),
) {
    /**
     * none is a fixed instance with the default TagDefaults, used by EventSeries' secondary
     * constructor for its colours.
     */
    companion object {
        /** No tag: its grey colours stand in where a tag's own are missing. */
        val none = EventTag(
            id = "none",
            name = "",
            lightModeColour = Colour(0x9E, 0x9E, 0x9E),
            darkModeColour = Colour(0x61, 0x61, 0x61),
        )
    }
}

/** [tags] with repeats of an id dropped, keeping the first of each, in order. */
fun normalisedTags(tags: List<EventTag>): List<EventTag> = tags.distinctBy { it.id }
