/*
 * Builds test devices the way the app does. Each store wraps its own sealed secret store and
 * in-memory preferences. group founds one membership log and saves the same pairing into every
 * store, and engine builds a device's sync engine over in-memory lanes.
 */
package com.ralrazo.sharing

import com.ralrazo.sharing.storage.InMemorySharingPreferences
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedSecretStore
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.SyncEngine
import org.layeredencryption.StandardCryptoProvider
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.toHexString

/** Devices of one shared calendar, built as the app builds them: a store over sealed secrets, then pairing. */
object TestDevices {
    val provider = StandardCryptoProvider()

    /** A fresh device with its own sealed secrets and preferences. */
    fun store(): SharedCalendarStore {
        // Each device draws a fresh random 32-byte key over its own empty storage, so no two
        // devices share secrets.
        val sealed = SealedStore(provider, provider.randomBytes(32), InMemoryKeyValueStorage(), "secrets")
        return SharedCalendarStore(provider, SealedSecretStore(sealed), InMemorySharingPreferences())
    }

    /** [count] devices paired into one calendar: the first founds the log and adds the others. */
    fun group(count: Int, relayBaseUrl: String? = null): List<SharedCalendarStore> {
        val stores = List(count) { store() }
        val keys = stores.map { it.deviceKeys() }
        var log = MembershipLog.found(provider, keys[0])
        // The first device founds the log and signs each addition, so every member sits in one log
        // that all the stores receive.
        for (k in keys.drop(1)) log = log.add(provider, k.identity, keys[0])
        val masterKey = provider.randomBytes(32)
        val calendarId = "cal-" + provider.randomBytes(4).toHexString()
        // Every store saves the same calendar id, master key and log; they differ only in their
        // own member id.
        stores.forEach { s ->
            s.savePairing(calendarId, masterKey, log, memberId(s), null)
            s.relayBaseUrl = relayBaseUrl
        }
        return stores
    }

    /** A member's id: the full hex of its signing key. */
    fun memberId(store: SharedCalendarStore): String = store.deviceKeys().identity.signingPublicKey.toHexString()

    /** The device's engine over an in-memory lane store, as [SharedCalendarStore.syncEngine] builds it. */
    fun engine(store: SharedCalendarStore): SyncEngine = store.syncEngine(InMemoryLaneStore(store.calendarId!!))!!
}
