package com.ralrazo.models

/** Whether an alert is a notification or an alarm that rings until dismissed. Constant names travel as text between devices. */
enum class EventAlertType {
    NOTIFICATION,
    ALARM,
}
