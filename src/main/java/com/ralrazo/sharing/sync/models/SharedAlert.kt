package com.ralrazo.sharing.sync.models

import com.ralrazo.models.AlertAction
import com.ralrazo.models.LaunchApp
import com.ralrazo.models.LinkKind
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AlertDevices
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.NotificationTriggerType
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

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

/**
 * The network presentation of one [EventAlert]. Enum-backed fields travel as
 * their names, and [toEventAlert] turns it back into an [EventAlert],
 * returning null when it cannot be rebuilt.
 */
@Serializable
data class SharedAlert(
    val id: String,
    val type: String,
    val title: String = "",
    /** ISO time of day for a time-based alert, or null for a pure lead-time one. */
    @SerialName("at") val time: String? = null,
    /** Day-offset from the event date; meaningful only alongside [time]. */
    @SerialName("days") val daysOffset: Int = 0,
    /** A `NotificationTriggerType` name; meaningful only for offset-anchored alerts. */
    @SerialName("trigger") val triggerType: String? = null,
    /** `Duration.toTotalMinutes()` of the offset-anchored lead time; meaningful only alongside [triggerType]. */
    @SerialName("offset") val offsetMinutes: Int? = null,
    /** An `AlertDisplayStyle` name. */
    @SerialName("style") val displayStyle: String = "STANDARD",
    @SerialName("app") val launchPackage: String? = null,
    @SerialName("appLabel") val launchLabel: String? = null,
    @SerialName("call") val callNumber: String? = null,
    val callName: String? = null,
    @SerialName("join") val joinUrl: String? = null,
    val joinKind: String? = null,
    val linkTitle: String? = null,
    /** An [AlertDevices] token. */
    val rings: String? = null,
    @SerialName("on") val enabled: Boolean = true,
) {
    companion object {
        /**
         * A blank link title is sent as null. Without a time, daysOffset is sent as 0.
         */
        fun of(alert: EventAlert) = SharedAlert(
            id = alert.id,
            type = alert.type.name,
            title = alert.title,
            time = alert.time?.time?.toString(),
            daysOffset = alert.time?.daysOffset ?: 0,
            triggerType = alert.triggerType?.name,
            offsetMinutes = alert.timeOffsetMinutes?.toTotalMinutes(),
            displayStyle = alert.displayStyle.name,
            launchPackage = alert.launchApp?.packageName,
            launchLabel = alert.launchApp?.label,
            callNumber = alert.call?.number,
            callName = alert.call?.name,
            joinUrl = alert.link?.url,
            joinKind = alert.link?.kind?.name,
            linkTitle = alert.link?.title?.takeIf(String::isNotBlank),
            rings = AlertDevices.encode(alert.rings),
            enabled = alert.enabled,
        )
    }

    fun toEventAlert(): EventAlert? {
        // An unknown type name drops the alert, whereas an unknown display style below falls back
        // to STANDARD.
        val alertType = runCatching {
            EventAlertType.valueOf(type)
        }.getOrNull() ?: return null
        val exact = time?.let {
            // The `return null` here exits toEventAlert, not just the lambda, so an unparsable
            // time drops the whole alert instead of falling back to a lead-time one.
            val parsed = runCatching { LocalTime.parse(it) }.getOrNull() ?: return null
            TimeWithDays(parsed, daysOffset)
        }
        // Any exception from building the action, decoding the devices or the constructor itself
        // yields null rather than propagating.
        return runCatching {
            EventAlert(
                id,
                title,
                alertType,
                exact,
                if (exact == null) triggerType?.let { name ->
                    NotificationTriggerType.entries.firstOrNull { it.name == name }
                } else null,
                if (exact == null) {
                    // The trigger and lead time are kept only when there is no exact time. An
                    // exact time wins and any trigger fields sent with it are ignored.
                    offsetMinutes?.let { Duration(minutes = it) }
                } else null,
                sharedAlertAction(
                    launchPackage,
                    launchLabel,
                    callNumber,
                    callName,
                    joinUrl,
                    joinKind,
                    linkTitle,
                ),
                AlertDisplayStyle.entries.firstOrNull {
                    // Style names are matched exactly and case-sensitively.
                    it.name == displayStyle
                } ?: AlertDisplayStyle.STANDARD,
                AlertDevices.decode(rings),
                enabled,
            )
        }.getOrNull()
    }
}
