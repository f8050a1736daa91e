/*
 * Whether a series is shown or hidden in one view.
 */
package com.ralrazo.models

/** Whether a series shows in a calendar view. Constant names travel as text between devices. */
enum class Visibility {
    VISIBLE,
    HIDDEN,
}
