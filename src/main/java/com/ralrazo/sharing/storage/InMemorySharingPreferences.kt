/*
 * Keeps each SharingPreferences value as a plain mutable property, so a value lasts only as long
 * as this instance. Every value starts as null or false.
 */
package com.ralrazo.sharing.storage

/** Pure in-memory store. Not persistence. */
class InMemorySharingPreferences : SharingPreferences {
    /**
     * The array is held by reference, so changing a returned array changes the stored value.
     */
    override var deviceIdentity: ByteArray? = null
    override var calendarId: String? = null
    override var membershipLog: ByteArray? = null
    override var partnerName: String? = null
    override var memberNames: String? = null
    override var ownName: String? = null
    override var ownNameSaidAt: String? = null
    override var ownNameAsked: String? = null
    override var retiredRelaySlots: String? = null
    override var memberLastSeen: String? = null
    override var coDeviceIds: String? = null
    override var linkedDevices: String? = null
    override var relayRemoval: String? = null
    override var sharingTier: String? = null
    override var partnerAckedMarks: String? = null
    override var relayBaseUrl: String? = null
    /**
     * Starts false rather than null, since it is non-nullable.
     */
    override var syncServerChosenExplicitly: Boolean = false
}
