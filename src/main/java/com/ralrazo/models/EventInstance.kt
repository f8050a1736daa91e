/*
 * Pairs a series with one occurrence date and the member it comes from.
 */
package com.ralrazo.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** One occurrence of [series] on [occurrenceDate], from [owner]'s calendar. */
data class EventInstance(
    val series: EventSeries,
    val occurrenceDate: LocalDate,
    val owner: EventOwner,
    val isShared: Boolean,
) {
    /**
     * Both read through to series, so they always match its current values.
     */
    val time: LocalTime get() = series.time

    val title: String get() = series.title
}
