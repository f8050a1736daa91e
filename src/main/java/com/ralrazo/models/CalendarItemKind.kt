/*
 * Event is the only kind a series can have.
 */
package com.ralrazo.models

/** What sort of item a series is. Constant names travel as text between devices. */
enum class CalendarItemKind {
    Event,
}
