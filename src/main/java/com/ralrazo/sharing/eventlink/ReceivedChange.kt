package com.ralrazo.sharing.eventlink

/**
 * How the event moved since the version held before. [clearsAnswer] tells whether the change
 * needs a fresh answer from the guest.
 */
enum class ReceivedChange(val clearsAnswer: Boolean) {
    /** The host has cancelled the event. */
    CANCELLED(false),

    /** The host has removed the guest from the event. */
    UNINVITED(false),

    /** One of the event's dates has been cancelled. */
    DATE_CANCELLED(false),

    /** The dates or the all-day flag changed. */
    DATE(true),

    /** The location changed. */
    LOCATION(true),

    /** The start time, end time or time zone changed while the dates stayed the same. */
    TIME(false),
    ;

    companion object {
        /** The first change found between what was held and what an update carried, checked in
         *  the order uninvited, cancelled, date cancelled, date, location, time; null if none. */
        fun between(before: PublishedEvent, after: PublishedEvent): ReceivedChange? = when {
            // Reported only on the move into that state, so a later update still carrying it falls
            // through to the next check.
            after.change?.field == "uninvited" && before.change?.field != "uninvited" -> UNINVITED
            after.change?.field == "cancelled" && before.change?.field != "cancelled" -> CANCELLED

            // Compares the whole change, so a second cancelled date after an earlier one is still
            // reported.
            after.change?.field == "date-cancelled" && after.change != before.change -> DATE_CANCELLED

            // Checked ahead of time, so an update moving both dates and hours reports DATE, which
            // clears the answer.
            before.timing.startDate != after.timing.startDate ||
                before.timing.endDate != after.timing.endDate ||
                before.timing.dates != after.timing.dates ||
                before.timing.allDay != after.timing.allDay -> DATE

            // Locations are compared by their trimmed display text.
            before.location?.displayText?.trim() != after.location?.displayText?.trim() -> LOCATION

            before.timing.startTime != after.timing.startTime ||
                before.timing.endTime != after.timing.endTime ||
                before.timing.timeZone != after.timing.timeZone -> TIME

            else -> null
        }
    }
}
