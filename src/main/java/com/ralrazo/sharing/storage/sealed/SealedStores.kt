/*
 * Copies the sixteen nullable fields and the Boolean by plain property assignment, so the target's
 * setters decide how each value is stored.
 */
package com.ralrazo.sharing.storage.sealed

import com.ralrazo.sharing.storage.SharingPreferences

/**
 * Copies every sharing-prefs field from this store into [target], including unset (null) ones.
 */
fun SharingPreferences.copyInto(target: SharingPreferences) {
    // An unset source field clears the target's value. On a SealedSharingPreferences target, that
    // deletes the entry.
    target.deviceIdentity = this.deviceIdentity
    target.calendarId = this.calendarId
    target.membershipLog = this.membershipLog
    target.partnerName = this.partnerName
    target.memberNames = this.memberNames
    target.ownName = this.ownName
    target.ownNameSaidAt = this.ownNameSaidAt
    target.ownNameAsked = this.ownNameAsked
    target.retiredRelaySlots = this.retiredRelaySlots
    target.memberLastSeen = this.memberLastSeen
    target.coDeviceIds = this.coDeviceIds
    target.linkedDevices = this.linkedDevices
    target.relayRemoval = this.relayRemoval
    target.sharingTier = this.sharingTier
    target.partnerAckedMarks = this.partnerAckedMarks
    target.relayBaseUrl = this.relayBaseUrl
    // The target always ends up with an explicit value here, even when the source never stored
    // one.
    target.syncServerChosenExplicitly = this.syncServerChosenExplicitly
}
