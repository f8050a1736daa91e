/*
 * The two points a lead-time alert can count back from.
 */
package com.ralrazo.models

/** What a lead-time alert counts back from. Constant names travel as text between devices. */
enum class NotificationTriggerType {
    BEFORE_START,
    BEFORE_END,
}
