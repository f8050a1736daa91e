/*
 * Expands a series' repeat rule into the dates it falls on within a window. expand asks stepOf for
 * a step count and unit, then walks occurrence indexes from zero, computing each date from the
 * series' start date, skipping dates before the window and stopping at the window's end, the
 * series' end date or its occurrence limit. A rule stepOf cannot read becomes a step of zero, so
 * the walk yields at most the start date and stops.
 */
package com.ralrazo.data

import com.example.cal.rules.utils.RuleSpelling
import com.ralrazo.models.EventSeries
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Expands a series' repeat rule into occurrence dates. Occurrences start on the series' start date
 * and step by its rule ("every week", "every 2 months", ...) up to its end date and occurrence
 * limit. A blank rule, or one that does not read as a step, is a single occurrence on the start
 * date.
 */
object CoreRuleOccurrenceExpander {

    /** The occurrence dates of [series] from [windowStart] to [windowEnd], both included, in order. */
    fun expand(series: EventSeries, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> {
        // A rule that yields no step falls back to a zero count, which the loop below treats as a
        // single occurrence.
        val (count, unit) = stepOf(series.dslRule) ?: (0 to DateTimeUnit.DAY)
        val dates = mutableListOf<LocalDate>()
        var index = 0
        // A limit of zero gives no dates at all; with no limit the window end and the series' end
        // date are the only bounds.
        while (series.occurrenceLimit == null || index < series.occurrenceLimit) {
            // Each date is counted from the start, so a monthly series on the 31st keeps returning
            // to the 31st after shorter months.
            val date = series.startDate.plus(index * count, unit)
            // Dates only grow with the index, so the first one past either bound ends the walk.
            // For "every 2 weeks" with a window opening on day 20, index 0 (day 0) and index 1
            // (day 14) are skipped, index 2 (day 28) is the first added.
            if (date > windowEnd || series.endDate?.let { date > it } == true) break
            if (date >= windowStart) dates.add(date)
            // Without this a zero step would give the start date forever.
            if (count == 0) break
            index++
        }
        return dates
    }

    /** The step of a rule in the current spelling: "every day" or "every 3 days", and so on. */
    private fun stepOf(rule: String): Pair<Int, DateTimeUnit.DateBased>? {
        // split always gives at least one word, so first() never throws; a blank rule gives one
        // empty word and is refused below.
        val words = RuleSpelling.modernise(rule).split(' ')
        if (words.first() != "every" || words.size !in 2..3) return null
        // A count that is not a whole number of at least 1, as in "every 0 days", refuses the
        // whole rule rather than falling back to 1.
        val count = if (words.size == 3) words[1].toIntOrNull()?.takeIf { it >= 1 } ?: return null else 1
        // The plural s is dropped, so "every 3 day" and "every 1 days" read the same as their
        // usual spellings.
        val unit = when (words.last().removeSuffix("s")) {
            "day" -> DateTimeUnit.DAY
            "week" -> DateTimeUnit.WEEK
            "month" -> DateTimeUnit.MONTH
            "year" -> DateTimeUnit.YEAR
            else -> return null
        }
        return count to unit
    }
}
