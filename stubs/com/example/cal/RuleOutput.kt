// Stand-in for RuleOutput of the outside calendar-rules library (package com.example.cal): one
// occurrence that a repeat rule produces. Only what the sharing code calls: the occurrence's date,
// a text form, and reading that text back.
package com.example.cal

import kotlinx.datetime.LocalDate

/** One occurrence of a rule, on [date]. Its text is the ISO date, which [parseOrNull] reads back. */
data class RuleOutput(val date: LocalDate) {

    override fun toString(): String = date.toString()

    companion object {
        /** The occurrence [text] names, or null when it is not an ISO date. */
        fun parseOrNull(text: String): RuleOutput? = LocalDate.Formats.ISO.parseOrNull(text)?.let(::RuleOutput)
    }
}
