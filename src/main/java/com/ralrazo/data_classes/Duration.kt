/*
 * A length of time kept as separate days, hours and minutes, which toTotalMinutes folds into one
 * minute count.
 */
package com.ralrazo.data_classes

/**
 * A length of time as days, hours and minutes. The parts need not be normalised, so
 * `Duration(minutes = 90)` is an hour and a half.
 */
data class Duration(
    val hours: Int = 0,
    val minutes: Int = 0,
    val days: Int = 0,
) {
    /** The whole length in minutes, counting a day as 1440. */
    fun toTotalMinutes(): Int = days * MINUTES_PER_DAY + hours * 60 + minutes

    /**
     * The constant lives in a private companion, so only this class uses it.
     */
    private companion object {
        const val MINUTES_PER_DAY = 1440
    }
}
