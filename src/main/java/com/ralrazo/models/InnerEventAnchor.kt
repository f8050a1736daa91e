/*
 * The two parent points an inner event can be anchored to.
 */
package com.ralrazo.models

/** The point of its parent that an inner event's offsets count from. Constant names travel as text between devices. */
enum class InnerEventAnchor {
    ParentStart,
    ParentEnd,
}
