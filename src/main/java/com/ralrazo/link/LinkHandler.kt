package com.ralrazo.link

/**
 * Understands the links of some tags. A scanned link's fragment,
 * `<tag>.<rest>`, goes to the handler whose [tags] hold its tag.
 */
interface LinkHandler {
    /** The tags this handler reads. */
    val tags: Set<String>

    /**
     * Reads [payload], the whole fragment with [tag] at its front; null when it
     * is not a valid link of that tag.
     */
    fun parse(tag: String, payload: String): ScannedPayload?
}
