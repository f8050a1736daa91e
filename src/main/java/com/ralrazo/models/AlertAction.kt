/*
 * The three things tapping an alert can do: open an app, place a call, or open a link.
 */
package com.ralrazo.models

/** What tapping an alert does. */
sealed interface AlertAction {

    data class OpenApp(val app: LaunchApp) : AlertAction

    data class Call(val number: String, val name: String) : AlertAction

    data class OpenLink(val url: String, val kind: LinkKind, val title: String) : AlertAction
}
