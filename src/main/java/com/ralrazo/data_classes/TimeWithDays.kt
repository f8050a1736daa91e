package com.ralrazo.data_classes

import kotlinx.datetime.LocalTime

/** A wall-clock time [daysOffset] days after (or, when negative, before) some reference date. */
data class TimeWithDays(
    val time: LocalTime,
    val daysOffset: Int,
)
