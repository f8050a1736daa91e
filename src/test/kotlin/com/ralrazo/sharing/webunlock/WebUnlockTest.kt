/*
 * Walks a phone through unlocking a linked browser and checks the WebUnlock pieces this relies on.
 * The browser leaves an UnlockRequest in a letterbox keyed by the session's rendezvous, on a
 * server started for the test. It also shows a U1 link carrying the session id, a commitment to
 * its one-time public key and its device id. The phone parses that link, matches the request
 * against it and answers with a grant sealed to the one-time key, which opens the browser's
 * wrapped storage root. The other tests check that requests, grants and wrapped keys open only in
 * their exact shape, session and key, and how linked-device notes keep unlocks and install ids.
 */
package com.ralrazo.sharing.webunlock

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.HttpHandshakeIntermediary
import com.ralrazo.sharing.relay.sharingHttpClient
import com.ralrazo.sharing.sync.DeviceIds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import standin.server.StandInServer
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class WebUnlockTest {
    private val provider = TestDevices.provider

    @Test
    fun `the phone unlocks a linked browser that shows a U1 code`(): Unit = runBlocking {
        val server = StandInServer.start()
        val http = sharingHttpClient()
        try {
            val (phone, browser, tablet) = TestDevices.group(3, server.baseUrl)
            for (linked in listOf(browser, tablet)) {
                // Both browser and tablet become co-devices with their own unlock keys, so the
                // phone must pick the right one below.
                phone.markCoDevice(memberId(linked))
                phone.storeWebUnlockKey(memberId(linked), WebUnlock.newKey(provider))
            }
            // At linking, the browser kept its storage root wrapped under its unlock key.
            val storageRoot = provider.randomBytes(32)
            val wrapped = WebUnlock.wrapStorageKey(provider, phone.webUnlockKey(memberId(browser))!!, storageRoot)

            // The locked browser shows a U1 code and leaves its request in the session's letterbox.
            val sessionId = WebUnlock.newSessionId(provider)
            val oneTime = WebUnlock.oneTimeKeyPair(provider)
            val deviceId = DeviceIds.fromPublicKey(browser.deviceKeys().identity.signingPublicKey)
            // The code carries only a commitment to the one-time public key; the key itself
            // travels in the request.
            val url = SharingLinks.browserUnlockUrl(sessionId, WebUnlock.commitment(provider, oneTime.publicKey), deviceId)
            // Both sides derive the rendezvous from the same session id, so the phone's box below
            // reaches this one.
            val browserBox = HttpHandshakeIntermediary(http, phone.relayBaseUrl!!, WebUnlock.sessionRendezvous(provider, sessionId))
            browserBox.put(WebUnlock.REQUEST, UnlockRequest(sessionId, deviceId, oneTime.publicKey).encode())

            // The phone scans it, checks the request against the code and grants that browser's key.
            val scanned = SharingLinks.parse("U1", url.substringAfter('#')) as ScannedCode.BrowserUnlock
            val phoneBox = HttpHandshakeIntermediary(http, phone.relayBaseUrl!!, WebUnlock.sessionRendezvous(provider, scanned.sessionId))
            // A null from await or from decode fails the test through the !! operator.
            val request = UnlockRequest.decode(phoneBox.await(WebUnlock.REQUEST, 2.seconds, 50.milliseconds)!!)!!
            // Recomputing the commitment from the request's key and matching it to the scanned one
            // ties the letterbox request to the code the phone saw.
            assertEquals(scanned.commitment, WebUnlock.commitment(provider, request.oneTimePublicKey))
            // single picks the one co-device whose derived id matches the code; the tablet does
            // not match, and no match or two matches would throw.
            val member = phone.coDeviceIds().single { DeviceIds.fromPublicKeyHex(it) == scanned.deviceId }
            phoneBox.put(WebUnlock.GRANT, WebUnlock.sealGrant(provider, request.oneTimePublicKey, request.sessionId, phone.webUnlockKey(member)!!))
            // The unlock is recorded at 1000 ms and checked below as the only entry in this
            // browser's unlocks.
            phone.noteUnlocked(member, atMillis = 1_000)

            val grant = browserBox.await(WebUnlock.GRANT, 2.seconds, 50.milliseconds)!!
            val unlockKey = WebUnlock.openGrant(provider, oneTime.privateKey, sessionId, grant)
            assertContentEquals(storageRoot, WebUnlock.unwrapStorageKey(provider, unlockKey, wrapped))
            assertEquals(memberId(browser), member)
            assertEquals(listOf(1_000L), phone.linkedDeviceNotes()[member]?.unlocks)
            // A grant too short to hold the key exchange is refused as such.
            assertEquals("Grant too short", assertFailsWith<IllegalArgumentException> {
                WebUnlock.openGrant(provider, oneTime.privateKey, sessionId, grant.copyOf(1120))
            }.message)
        } finally {
            // Running in finally, these close the client and stop the server even when an
            // assertion fails.
            http.close()
            server.stop()
        }
    }

    @Test
    fun `requests and grants open only in their exact shape, session and key`() {
        val oneTime = WebUnlock.oneTimeKeyPair(provider)
        val session = WebUnlock.newSessionId(provider)
        val encoded = UnlockRequest(session, "00112233aabbccdd", oneTime.publicKey).encode()
        assertEquals(session, UnlockRequest.decode(encoded)?.sessionId)
        // A request one byte short is not a request, and decode gives null rather than throwing.
        assertNull(UnlockRequest.decode(encoded.copyOf(encoded.size - 1)))
        // The same bytes with the session id upper-cased in front also fail to decode, so letter
        // case counts.
        assertNull(UnlockRequest.decode(session.uppercase().encodeToByteArray() + encoded.copyOfRange(32, encoded.size)))
        // A session id one character short is refused at encode with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { UnlockRequest(session.drop(1), "00112233aabbccdd", oneTime.publicKey).encode() }

        val unlockKey = WebUnlock.newKey(provider)
        val grant = WebUnlock.sealGrant(provider, oneTime.publicKey, session, unlockKey)
        // A grant sealed for one session does not open under a new session id, nor with another
        // one-time private key.
        assertFails { WebUnlock.openGrant(provider, oneTime.privateKey, WebUnlock.newSessionId(provider), grant) }
        assertFails { WebUnlock.openGrant(provider, WebUnlock.oneTimeKeyPair(provider).privateKey, session, grant) }
        val wrapped = WebUnlock.wrapStorageKey(provider, unlockKey, provider.randomBytes(32))
        assertFails { WebUnlock.unwrapStorageKey(provider, WebUnlock.newKey(provider), wrapped) }
    }

    @Test
    fun `only the ten latest unlocks are kept, newest first, and a relink keeps the install id`() {
        val phone = TestDevices.store()
        // Twelve unlocks are noted at 1 to 12 ms, so the two oldest, 1 and 2, fall out of the ten
        // kept.
        for (at in 1L..12L) phone.noteUnlocked("browser", at)
        phone.noteLinked("browser", "install-1", atMillis = 50)
        // Linked again without an install id, the known one is kept.
        phone.noteLinked("browser", atMillis = 60)
        val note = phone.linkedDeviceNotes().getValue("browser")
        assertEquals((12L downTo 3L).toList(), note.unlocks)
        // The relink's time replaces the earlier 50.
        assertEquals(60L, note.linkedAtMillis)
        assertEquals("install-1", note.installId)
    }
}
