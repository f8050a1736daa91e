/*
 * OTHER is the only kind a link can have.
 */
package com.ralrazo.models

/** What a link on an alert or tag leads to. Constant names travel as text between devices. */
enum class LinkKind {
    OTHER,
}
