/*
 * OnSchedule is the only recurrence anchor there is.
 */
package com.ralrazo.models

/** What the next occurrence of a repeating series is counted from. Constant names travel as text between devices. */
enum class RecurrenceAnchor {
    OnSchedule,
}
