package com.ralrazo.models

/** A setting that either takes its parent's value ([Inherit]) or holds its own ([Set]). */
sealed interface Inheritable<out T> {

    /** Take the parent's value. */
    data object Inherit : Inheritable<Nothing>

    /** Hold [value] whatever the parent has. */
    data class Set<out T>(val value: T) : Inheritable<T>
}
