package com.ralrazo.sharing.storage

import com.ralrazo.securestorage.SecretStore
import com.ralrazo.sharing.SharingLog
import org.layeredencryption.CryptoProvider

/**
 * Moves linked browsers out of the people calendar into the own-devices
 * calendar when the people calendar is used only by this user's own
 * browsers and shared with no other person.
 *
 * The keys, each linked browser's unlock key and the whole ledger are
 * copied across, then the people calendar's pairing is cleared.
 */
internal object OwnDevicesMove {
    fun run(
        provider: CryptoProvider,
        peopleSecrets: SecretStore,
        peoplePreferences: SharingPreferences,
        devicesSecrets: SecretStore,
        devicesPreferences: SharingPreferences,
    ) {
        val people = SharedCalendarStore(provider, peopleSecrets, peoplePreferences)
        if (!people.isPaired()) return
        val calendarId = people.calendarId ?: return
        val own = devicesPreferences.calendarId
        // Reached after a move whose copy finished, since the id is written last, but whose people
        // side was not cleared.
        if (own == calendarId) {
            // Both sides carry the same id: an earlier move copied
            // everything but did not get to clear the people side. Only
            // finish it when the master keys match as well; the same id
            // under different keys is reported and left alone.
            if (!sameKeys(peopleSecrets, devicesSecrets)) {
                SharingLog.e(
                    "Own devices: the people calendar and the own-devices " +
                        "calendar both carry the id ${calendarId.take(8)}... " +
                        "under different keys; neither can sync. Unlink the " +
                        "browser and stop sharing, then link and share again",
                )
                return
            }
            clearPeople(people, peoplePreferences)
            return
        }
        // A different own-devices id means that calendar is in use already. Overwriting its keys
        // and ledger would lose it.
        if (own != null) return // the own-devices calendar is already in use
        val browsers = people.coDeviceIds()
        if (browsers.isEmpty()) return // no linked browsers to move
        if (people.sharesWithAPerson()) return // shared with a person; leave it
        // The copy comes before the clear. If the copy is cut short before the id is written, the
        // next run copies again over the partial data. If it stops after the id is written, the
        // branch above finishes the move.
        copy(peopleSecrets, peoplePreferences, devicesSecrets, devicesPreferences, browsers)
        clearPeople(people, peoplePreferences)
        SharingLog.d("Own devices: moved ${browsers.size} linked browser(s) to their own calendar")
    }

    private fun copy(
        fromSecrets: SecretStore,
        from: SharingPreferences,
        toSecrets: SecretStore,
        to: SharingPreferences,
        browsers: Set<String>,
    ) {
        // The keys first, the ledger second, the id last: the id is what
        // a later run checks to tell whether the move has happened.
        fromSecrets.get("calendite/v2/master-keys")?.let { toSecrets.put("calendite/v2/master-keys", it) }
        fromSecrets.get("calendite/v1/calendar-keyring")?.let { toSecrets.put("calendite/v1/calendar-keyring", it) }
        // Only browsers listed by coDeviceIds get their unlock keys copied. A missing key is
        // skipped and not an error.
        browsers.forEach { userId ->
            fromSecrets.get(SecretAlias.webUnlockKey(userId))
                ?.let { toSecrets.put(SecretAlias.webUnlockKey(userId), it) }
        }
        // The ledger whole.
        to.membershipLog = from.membershipLog
        // Each field is copied as its stored string, with no decode. Every per-calendar field in
        // OwnDevicesPreferences must appear in this list, or it is lost when the people side is
        // cleared.
        to.partnerName = from.partnerName
        to.memberNames = from.memberNames
        to.ownName = from.ownName
        to.ownNameSaidAt = from.ownNameSaidAt
        to.ownNameAsked = from.ownNameAsked
        to.retiredRelaySlots = from.retiredRelaySlots
        to.memberLastSeen = from.memberLastSeen
        to.coDeviceIds = from.coDeviceIds
        to.linkedDevices = from.linkedDevices
        to.relayRemoval = from.relayRemoval
        to.partnerAckedMarks = from.partnerAckedMarks
        to.calendarId = from.calendarId
    }

    private fun sameKeys(peopleSecrets: SecretStore, devicesSecrets: SecretStore): Boolean {
        // Keys missing on the own-devices side count as different. The people side is then never
        // cleared while the other side has no keys to use.
        val theirs = devicesSecrets.get("calendite/v2/master-keys") ?: return false
        return peopleSecrets.get("calendite/v2/master-keys")?.contentEquals(theirs) == true
    }

    private fun clearPeople(people: SharedCalendarStore, preferences: SharingPreferences) {
        people.clearPairing()
        // The acked marks belonged to the pairing that was just cleared.
        preferences.partnerAckedMarks = null
    }
}
