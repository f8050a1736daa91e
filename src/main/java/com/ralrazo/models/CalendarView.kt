/*
 * Three views, each of which ViewVisibility.ALL_VISIBLE gives an entry.
 */
package com.ralrazo.models

/**
 * The calendar's views. Constant names travel as text, and a [ViewVisibility] travels as one entry
 * per view in this order, so adding, removing or reordering views changes the wire form.
 */
enum class CalendarView {
    DAY,
    WEEK,
    MONTH,
}
