@file:JvmName("SharingAvailabilityKt")

package com.ralrazo.sharing

import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Feature

// The boolean answers a surface needs to decide what to draw, computed from
// the installed entitlements and the sharing configuration. Evaluated on
// every call, since the configuration switches can change at runtime.

/**
 * Whether calendar sharing is available at all: either sharing without
 * sign-up is switched on, or the installed entitlements allow it.
 */
fun sharingIsUnlocked(): Boolean =
    if (SharingConfiguration.sharingWithoutSignup()) true
    else Entitlements.installed().allows(Feature.CalendarSharing)

/** Whether device linking is offered. */
fun devicesCanBeLinked(): Boolean =
    if (SharingConfiguration.sharingWithoutSignup()) true
    else Entitlements.installed().allows(Feature.LinkedDevices)

/**
 * Whether a shared calendar can be joined here. Decided by the installed
 * entitlements alone; the sign-up override does not apply.
 */
fun sharedCalendarCanBeJoined(): Boolean =
    Entitlements.installed().allows(Feature.JoinSharedCalendar)
