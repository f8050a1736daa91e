package com.ralrazo.sharing.sync

import com.ralrazo.data_classes.Duration

/** Local `Duration` (days, hours and minutes) → minutes. */
fun Duration.totalMinutes(): Int = days * MINUTES_IN_DAY + hours * 60 + minutes

/** Minutes → local `Duration` (whole days, then hours and minutes); `null` gives one hour. */
fun Int?.toDuration(): Duration {
    if (this == null) return Duration(1)
    // Arguments are passed as hours, minutes, days. For example, 1500 minutes gives 1 hour, 0
    // minutes and 1 day.
    return Duration(
        this % MINUTES_IN_DAY / 60,
        this % 60,
        this / MINUTES_IN_DAY,
    )
}

private const val MINUTES_IN_DAY = 1440
