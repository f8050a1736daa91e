/*
 * The two forms an EventAlert can take.
 */
package com.ralrazo.models

/** Whether an alert is a notification or an alarm. Constant names travel as text between devices. */
enum class EventAlertType {
    NOTIFICATION,
    ALARM,
}
