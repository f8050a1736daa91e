package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays

/**
 * One alert of a series. It fires either at an exact [time] (days counted from the occurrence
 * date) or [timeOffsetMinutes] away from the point [triggerType] names; it rings on the devices in
 * [rings] (empty for every device, see [AlertDevices]).
 */
data class EventAlert(
    val id: String,
    val title: String,
    val type: EventAlertType,
    val time: TimeWithDays?,
    val triggerType: NotificationTriggerType?,
    /** The lead time, as a [Duration] despite the name. */
    val timeOffsetMinutes: Duration?,
    val action: AlertAction?,
    val displayStyle: AlertDisplayStyle,
    val rings: Set<String>,
    val enabled: Boolean,
) {
    /** The app [action] opens, if it opens one. */
    val launchApp: LaunchApp? get() = (action as? AlertAction.OpenApp)?.app

    /** The call [action] places, if it places one. */
    val call: AlertAction.Call? get() = action as? AlertAction.Call

    /** The link [action] opens, if it opens one. */
    val link: AlertAction.OpenLink? get() = action as? AlertAction.OpenLink
}
