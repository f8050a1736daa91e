/*
 * Only one style exists, so every alert carries STANDARD.
 */
package com.ralrazo.models

/** How an alert shows when it fires. Constant names travel as text between devices. */
enum class AlertDisplayStyle {
    STANDARD,
}
