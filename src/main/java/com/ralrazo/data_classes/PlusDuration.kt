/*
 * Adds a Duration to a wall-clock time, returning the resulting time together with how many whole
 * days it moved forwards or backwards.
 */
package com.ralrazo.data_classes

import kotlinx.datetime.LocalTime

private const val NANOS_PER_DAY = 86_400_000_000_000L
private const val NANOS_PER_MINUTE = 60_000_000_000L

/**
 * Wall-clock addition: [time] moved on by [duration], with the whole days it crosses carried into
 * [TimeWithDays.daysOffset]. 23:00 plus two hours is 01:00 one day on; a negative duration carries
 * backwards.
 */
fun plusDuration(time: LocalTime, duration: Duration): TimeWithDays {
    // The minute count is an Int but the constant is a Long, so the product is Long and cannot
    // overflow Int.
    val nanos = time.toNanosecondOfDay() + duration.toTotalMinutes() * NANOS_PER_MINUTE
    // floorMod and floorDiv round towards minus infinity: 01:00 less two hours is minus one hour,
    // which gives 23:00 with a day offset of -1, where % would leave a negative remainder.
    return TimeWithDays(
        LocalTime.fromNanosecondOfDay(Math.floorMod(nanos, NANOS_PER_DAY)),
        Math.floorDiv(nanos, NANOS_PER_DAY).toInt(),
    )
}
