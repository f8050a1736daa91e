// Stand-in for RuleSpelling of the outside calendar-rules library (package com.example.cal.rules.utils):
// it respells repeat-rule text between the current spelling and the legacy one older apps read.
// A rule here is a repeat step only: "every <unit>" or "every <n> <unit>s" now, "every <n> <unit>"
// in the legacy spelling, with unit one of day, week, month, year. Other text is no rule and
// passes through both ways unchanged.
package com.example.cal.rules.utils

object RuleSpelling {

    private val UNITS = setOf("day", "week", "month", "year")

    /** [rule] in the legacy spelling: the count always written, the unit never plural. */
    fun legacy(rule: String): String = step(rule)?.let { (count, unit) -> "every $count $unit" } ?: rule

    /** [rule], in either spelling, in the current one; modernise(legacy(r)) gives back a current r. */
    fun modernise(rule: String): String =
        step(rule)?.let { (count, unit) -> if (count == 1) "every $unit" else "every $count ${unit}s" } ?: rule

    /** The count and singular unit of a rule in either spelling, or null when [rule] is none. */
    private fun step(rule: String): Pair<Int, String>? {
        val words = rule.trim().split(Regex("\\s+"))
        if (words.first() != "every" || words.size !in 2..3) return null
        val count = if (words.size == 3) words[1].toIntOrNull()?.takeIf { it > 0 } ?: return null else 1
        val unit = words.last().removeSuffix("s")
        return if (unit in UNITS) count to unit else null
    }
}
