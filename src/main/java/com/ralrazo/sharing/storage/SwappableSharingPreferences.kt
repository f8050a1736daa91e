/*
 * Presents a single SharingPreferences view over a replaceable delegate: every getter and setter
 * reads the backing field at the moment of the call and forwards to it, so nothing is cached in
 * this object. Swapping backing therefore changes all later reads at once, and values held by the
 * previous store are not carried over unless a caller copies them. The class is open, so
 * subclasses may override individual properties or add their own swap logic.
 */
package com.ralrazo.sharing.storage

/**
 * A [SharingPreferences] whose backing store can be swapped at runtime.
 *
 * It starts out backed by an [InMemorySharingPreferences]; anything written
 * before [backing] is replaced with a persistent source stays in memory only.
 * All reads and writes go to whatever [backing] currently is.
 */
public open class SwappableSharingPreferences : SharingPreferences {
    /**
     * Replacing this instance moves no values across, so a read straight after a swap returns
     * whatever the new store holds, which may be null for every nullable property.
     */
    public var backing: SharingPreferences = InMemorySharingPreferences()

    override var deviceIdentity: ByteArray?
        get() = backing.deviceIdentity
        set(value) {
            // Null is passed through as is, so clearing a value is left to the current backing
            // like any other write.
            backing.deviceIdentity = value
        }

    override var calendarId: String?
        get() = backing.calendarId
        set(value) {
            backing.calendarId = value
        }

    override var membershipLog: ByteArray?
        get() = backing.membershipLog
        set(value) {
            backing.membershipLog = value
        }

    override var partnerName: String?
        get() = backing.partnerName
        set(value) {
            backing.partnerName = value
        }

    override var memberNames: String?
        get() = backing.memberNames
        set(value) {
            backing.memberNames = value
        }

    override var ownName: String?
        get() = backing.ownName
        set(value) {
            backing.ownName = value
        }

    override var ownNameSaidAt: String?
        get() = backing.ownNameSaidAt
        set(value) {
            backing.ownNameSaidAt = value
        }

    override var ownNameAsked: String?
        get() = backing.ownNameAsked
        set(value) {
            backing.ownNameAsked = value
        }

    override var retiredRelaySlots: String?
        get() = backing.retiredRelaySlots
        set(value) {
            backing.retiredRelaySlots = value
        }

    override var memberLastSeen: String?
        get() = backing.memberLastSeen
        set(value) {
            backing.memberLastSeen = value
        }

    override var coDeviceIds: String?
        get() = backing.coDeviceIds
        set(value) {
            backing.coDeviceIds = value
        }

    override var linkedDevices: String?
        get() = backing.linkedDevices
        set(value) {
            backing.linkedDevices = value
        }

    override var relayRemoval: String?
        get() = backing.relayRemoval
        set(value) {
            backing.relayRemoval = value
        }

    override var sharingTier: String?
        get() = backing.sharingTier
        set(value) {
            backing.sharingTier = value
        }

    override var partnerAckedMarks: String?
        get() = backing.partnerAckedMarks
        set(value) {
            backing.partnerAckedMarks = value
        }

    override var relayBaseUrl: String?
        get() = backing.relayBaseUrl
        set(value) {
            backing.relayBaseUrl = value
        }

    override var syncServerChosenExplicitly: Boolean
        get() = backing.syncServerChosenExplicitly
        set(value) {
            backing.syncServerChosenExplicitly = value
        }

    /** Returns to a fresh in-memory fallback. */
    public fun reset() {
        // Values written to the replaced store become unreachable through this object, but this
        // call does not clear that store; later writes go to the new in-memory instance until
        // backing is assigned again.
        backing = InMemorySharingPreferences()
    }
}
