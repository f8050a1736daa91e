/*
 * The README example: two devices of one shared calendar sync an edited event through the relay mailbox, here the
 * stand-in server on a free loopback port.
 */
package example

import com.ralrazo.sharing.SharingConfiguration
import com.ralrazo.sharing.relay.HttpRelayClient
import com.ralrazo.sharing.relay.MailboxSync
import com.ralrazo.sharing.relay.RelaySlot
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.storage.InMemorySharingPreferences
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedSecretStore
import com.ralrazo.sharing.storage.sealed.SealedStore
import com.ralrazo.sharing.sync.InMemoryLaneStore
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.runBlocking
import org.layeredencryption.StandardCryptoProvider
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.toHexString
import standin.server.StandInServer

/**
 * Both devices use this one provider for random bytes and for crypto.
 */
private val provider = StandardCryptoProvider()

/** A device: its sealed secrets and preferences, as the app keeps them. */
private fun device(): SharedCalendarStore {
    // Each device gets its own random 32-byte key and its own in-memory storage, so the two have
    // nothing in common but what the pairing below gives them.
    val sealed = SealedStore(provider, provider.randomBytes(32), InMemoryKeyValueStorage(), "secrets")
    return SharedCalendarStore(provider, SealedSecretStore(sealed), InMemorySharingPreferences())
}

fun main() = runBlocking {
    val server = StandInServer.start()
    val http = sharingHttpClient()
    try {
        // This is a function, read when it is called, so it returns the server's address.
        SharingConfiguration.eventLinkRelay = { server.baseUrl }
        val first = device()
        val second = device()
        // What a pairing hands both devices: the calendar's log (the first device founds it and adds the second)
        // and its master key.
        val firstKeys = first.deviceKeys()
        // The same log object goes to both devices: the first founds it, then adds the second's
        // identity, passing its own keys.
        val log = MembershipLog.found(provider, firstKeys).add(provider, second.deviceKeys().identity, firstKeys)
        // Both devices receive this one master key.
        val masterKey = provider.randomBytes(32)
        for (store in listOf(first, second)) {
            // Each device's member id is the hex of its own signing public key.
            val memberId = store.deviceKeys().identity.signingPublicKey.toHexString()
            store.savePairing("calendar-1", masterKey, log, memberId, null)
            store.relayBaseUrl = server.baseUrl
        }
        val rounds = listOf(first, second).map { store ->
            val engine = store.syncEngine(InMemoryLaneStore(store.calendarId!!))!!
            // Both devices pass in the same master key here.
            val slot = RelaySlot.idFor(provider, store.masterKey()!!)
            engine to MailboxSync(
                engine,
                HttpRelayClient(http, store.relayBaseUrl!!, slot, engine.deviceId),
                store.peerAckLedger(engine.lane),
                engine.deviceId,
            )
        }
        val (firstEngine, firstMailbox) = rounds[0]
        val (secondEngine, secondMailbox) = rounds[1]
        // Only the first device edits, so the second can learn of the event only through the
        // relay.
        firstEngine.edit(
            "evt-1",
            mapOf(SharedField.TITLE to SharedValue.Text("Lunch"), SharedField.START_DATE to SharedValue.Date("2026-07-01")),
        )
        // The first round runs before the second, so the change is already posted when the second
        // device fetches.
        println("first device pushed ${firstMailbox.runOnce().pushed} change(s)")
        println("second device fetched ${secondMailbox.runOnce().fetched} change(s)")
        // record is null when the second device holds no evt-1, so the printed fields read null.
        val record = secondEngine.getState().record("evt-1")
        println("second device holds evt-1: title=${record?.text(SharedField.TITLE)}, start=${record?.date(SharedField.START_DATE)}")
    } finally {
        // The finally block closes the client and stops the server even when a step above throws.
        http.close()
        server.stop()
    }
}
