/*
 * Holds a date and time together with what the user typed; floating builds one that leaves the
 * typed fields empty.
 */
package com.ralrazo.models

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A date and wall-clock time. The input fields keep what the user typed when it was given in
 * another time zone: the time as typed, the zone id, and the zone as the user said it.
 */
data class DateTimeAnchor(
    val date: LocalDate,
    val time: LocalTime,
    val inputTime: LocalTime? = null,
    val inputTimeZone: String? = null,
    val inputTimeZoneSaid: String? = null,
) {
    /**
     * floating leaves all three input fields null, so it equals an anchor built with only a date
     * and time, but no anchor that also records input.
     */
    companion object {
        /** A floating anchor: the same wall-clock time in every zone, with no input zone. */
        fun floating(date: LocalDate, time: LocalTime): DateTimeAnchor = DateTimeAnchor(date, time)
    }
}
