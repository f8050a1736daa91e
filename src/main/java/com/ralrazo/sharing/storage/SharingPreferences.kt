package com.ralrazo.sharing.storage

/**
 * The plain preference fields the sharing layer keeps for one calendar. A null field is unset.
 *
 * Text fields hold the encoded form their codec writes ([MemberNames], [MemberLastSeen],
 * [CoDevices], [LinkedDevices], [RelayRemoval], [RetiredSlots]); [SharedCalendarStore] is the only
 * reader that decodes them.
 */
interface SharingPreferences {
    /** This device's serialised identity; its private keys stay in the secret store. */
    var deviceIdentity: ByteArray?
    var calendarId: String?
    /** The serialised membership log. */
    var membershipLog: ByteArray?
    var partnerName: String?
    var memberNames: String?
    var ownName: String?
    var ownNameSaidAt: String?
    var ownNameAsked: String?
    var retiredRelaySlots: String?
    var memberLastSeen: String?
    var coDeviceIds: String?
    var linkedDevices: String?
    var relayRemoval: String?
    var sharingTier: String?
    var partnerAckedMarks: String?
    var relayBaseUrl: String?
    /** Whether the user picked the sync server, rather than taking the default. */
    var syncServerChosenExplicitly: Boolean
}
