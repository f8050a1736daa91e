package com.ralrazo.sharing.storage

/**
 * [SharingPreferences] for the own-devices calendar.
 *
 * Device-wide settings are read from and written to the [shared]
 * preferences, so they stay the same whichever calendar asks. The calendar
 * id and everything that belongs to one calendar go to the [own]
 * preferences.
 */
class OwnDevicesPreferences(
    private val own: SharingPreferences,
    private val shared: SharingPreferences,
) : SharingPreferences {

    // Device-wide: the same for every calendar.
    override var deviceIdentity: ByteArray?
        get() = shared.deviceIdentity
        set(value) { shared.deviceIdentity = value }

    /**
     * sharingTier, relayBaseUrl and syncServerChosenExplicitly also live in shared. Setting one
     * here changes it for the people calendar too.
     */
    override var sharingTier: String?
        get() = shared.sharingTier
        set(value) { shared.sharingTier = value }

    override var relayBaseUrl: String?
        get() = shared.relayBaseUrl
        set(value) { shared.relayBaseUrl = value }

    override var syncServerChosenExplicitly: Boolean
        get() = shared.syncServerChosenExplicitly
        set(value) { shared.syncServerChosenExplicitly = value }

    /**
     * Kept in own. If it were held in shared, both calendars would report one id, and
     * OwnDevicesMove would take that for an unfinished move.
     */
    override var calendarId: String?
        get() = own.calendarId
        set(value) { own.calendarId = value }

    // The ledger: it belongs to the calendar, so it goes wherever the
    // calendar id does.
    override var membershipLog: ByteArray?
        get() = own.membershipLog
        set(value) { own.membershipLog = value }

    /**
     * Every property from here down is per calendar. A new one must be routed to own and added to
     * OwnDevicesMove.copy.
     */
    override var partnerName: String?
        get() = own.partnerName
        set(value) { own.partnerName = value }

    override var memberNames: String?
        get() = own.memberNames
        set(value) { own.memberNames = value }

    override var ownName: String?
        get() = own.ownName
        set(value) { own.ownName = value }

    override var ownNameSaidAt: String?
        get() = own.ownNameSaidAt
        set(value) { own.ownNameSaidAt = value }

    override var ownNameAsked: String?
        get() = own.ownNameAsked
        set(value) { own.ownNameAsked = value }

    override var retiredRelaySlots: String?
        get() = own.retiredRelaySlots
        set(value) { own.retiredRelaySlots = value }

    override var memberLastSeen: String?
        get() = own.memberLastSeen
        set(value) { own.memberLastSeen = value }

    override var coDeviceIds: String?
        get() = own.coDeviceIds
        set(value) { own.coDeviceIds = value }

    override var linkedDevices: String?
        get() = own.linkedDevices
        set(value) { own.linkedDevices = value }

    override var relayRemoval: String?
        get() = own.relayRemoval
        set(value) { own.relayRemoval = value }

    /**
     * Per calendar, so when OwnDevicesMove clears it on the people side, the copy made here stays.
     */
    override var partnerAckedMarks: String?
        get() = own.partnerAckedMarks
        set(value) { own.partnerAckedMarks = value }
}
