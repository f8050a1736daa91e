/*
 * Holds a visibility for each calendar view, built either from ALL_VISIBLE or by with.
 */
package com.ralrazo.models

/**
 * How a series shows in each [CalendarView]. Immutable: [with] gives a new value and leaves this
 * one alone.
 */
class ViewVisibility private constructor(private val byView: Map<CalendarView, Visibility>) {

    /**
     * getValue throws for a view with no entry; every instance comes from ALL_VISIBLE, which
     * covers all views, or from with, which only adds, so every view always has one.
     */
    operator fun get(view: CalendarView): Visibility = byView.getValue(view)

    /** This visibility with [view] set to [visibility]. */
    fun with(view: CalendarView, visibility: Visibility): ViewVisibility = ViewVisibility(byView + (view to visibility))

    /**
     * This is not a data class, so equality is written out here and compares the maps only.
     */
    override fun equals(other: Any?): Boolean = other is ViewVisibility && other.byView == byView

    override fun hashCode(): Int = byView.hashCode()

    override fun toString(): String = "ViewVisibility($byView)"

    companion object {
        /** Shown in every view. */
        val ALL_VISIBLE = ViewVisibility(CalendarView.entries.associateWith { Visibility.VISIBLE })
    }
}
