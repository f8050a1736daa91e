package com.ralrazo.sharing.sync.models

import com.ralrazo.models.AlertAction
import com.ralrazo.models.LaunchApp
import com.ralrazo.models.LinkKind

/**
 * The rule by which an alert's action fields become its [AlertAction]: an app
 * launch outranks a call, a call outranks a link, and a blank call number or
 * link gives no action.
 */
internal fun sharedAlertAction(
    launchPackage: String?,
    launchLabel: String?,
    callNumber: String?,
    callName: String?,
    joinUrl: String? = null,
    joinKind: String? = null,
    linkTitle: String? = null,
): AlertAction? =
    when {
        // Only null is ruled out here, so a blank package still opens an app. A blank call number
        // or link gives no action.
        launchPackage != null -> AlertAction.OpenApp(LaunchApp(launchPackage, launchLabel ?: ""))
        !callNumber.isNullOrBlank() -> AlertAction.Call(callNumber, callName.orEmpty())
        // An absent or unmatched kind becomes OTHER. Matching is by exact, case-sensitive name.
        !joinUrl.isNullOrBlank() -> AlertAction.OpenLink(
            joinUrl,
            LinkKind.entries.firstOrNull { it.name == joinKind } ?: LinkKind.OTHER,
            linkTitle.orEmpty(),
        )
        else -> null
    }
