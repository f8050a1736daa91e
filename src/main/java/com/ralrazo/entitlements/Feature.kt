package com.ralrazo.entitlements

/** A part of the program that entitlements can allow. */
enum class Feature {
    /** Sharing a calendar with other people. */
    CalendarSharing,

    /** Linking the user's own devices. */
    LinkedDevices,

    /** Joining a calendar someone else shares. */
    JoinSharedCalendar,
}
