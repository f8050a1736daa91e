package com.ralrazo.sharing.eventlink

/**
 * Looks for `{{field_name}}` placeholders in an event note, for example
 * `Hi {{recipient_name}}, see you at {{venue}}`.
 */
object InviteNotes {

    /**
     * Names cannot contain braces, and spaces inside the braces are not captured, so `{{ venue }}`
     * yields `venue`.
     */
    private val placeholder = Regex("""\{\{\s*([^{}]+?)\s*\}\}""")

    /** Distinct placeholder names in order of appearance. */
    fun placeholders(markdown: String): List<String> =
        placeholder.findAll(markdown).map { it.groupValues[1] }.distinct().toList()

    /**
     * Replaces each placeholder with its value (matched case-insensitively).
     * Returns null when any placeholder has no non-blank value.
     */
    fun fill(markdown: String, values: Map<String, String>): String? {
        // Keys equal after trimming and lowercasing collapse to one, and the last one wins.
        // Trimmed values make whitespace-only entries count as missing.
        val byName = values.mapKeys { it.key.trim().lowercase() }.mapValues { it.value.trim() }
        var missing = false
        val filled = placeholder.replace(markdown) { match ->
            val name = match.groupValues[1].trim().lowercase()
            val value = byName[name]
            if (value.isNullOrEmpty()) {
                missing = true
                ""
            } else {
                value
            }
        }
        // Every placeholder is replaced, but any gap throws the whole result away.
        return if (missing) null else filled
    }
}
