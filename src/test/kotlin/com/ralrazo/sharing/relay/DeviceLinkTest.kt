package com.ralrazo.sharing.relay

import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Feature
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import com.ralrazo.sharing.devicesCanBeLinked
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.link.SharingLinks
import com.ralrazo.sharing.relay.RelayFrameChannel.Role
import com.ralrazo.sharing.sharedCalendarCanBeJoined
import com.ralrazo.sharing.sync.InstallIds
import com.ralrazo.sharing.webunlock.WebUnlock
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.PairingCode
import standin.server.StandInServer
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class DeviceLinkTest {
    private val provider = TestDevices.provider
    /**
     * JUnit creates a new test instance per method by default, so each test starts its own server.
     */
    private val server = StandInServer.start()
    private val http = sharingHttpClient()

    @AfterEach
    fun stop() {
        // Resets to an entitlement that allows nothing, so the next test again starts with linking
        // disabled.
        Entitlements.installed = { Entitlements { false } }
        http.close()
        server.stop()
    }

    /**
     * The constructor rejects a malformed rendezvous with IllegalArgumentException, as the
     * wrong-code test shows.
     */
    private fun letterbox(rdv: String) = HttpHandshakeIntermediary(http, server.baseUrl, rdv)

    /**
     * The one wait is passed for both timeouts, with a 50 ms poll and the given offer refresh.
     */
    private fun channel(
        rdv: String,
        canonicalCode: String,
        role: Role,
        wait: Duration = 2.seconds,
        refresh: Duration = RelayFrameChannel.OFFER_REFRESH,
    ) = RelayFrameChannel(provider, letterbox(rdv), rdv, canonicalCode, role, wait, wait, 50.milliseconds, refresh)

    @Test
    fun `a browser links to the phone by code through the relay letterbox`(): Unit = runBlocking {
        // Linking is offered only under an entitlement that allows it; joining needs its own.
        assertFalse(devicesCanBeLinked())
        Entitlements.installed = { Entitlements { it == Feature.LinkedDevices } }
        assertTrue(devicesCanBeLinked())
        // LinkedDevices alone does not allow joining a shared calendar.
        assertFalse(sharedCalendarCanBeJoined())
        val phone = TestDevices.store()
        val phoneKeys = phone.deviceKeys()
        // The phone starts as a one-member calendar with a log it founded itself.
        phone.savePairing("cal-phone", provider.randomBytes(32), MembershipLog.found(provider, phoneKeys), memberId(phone), null)
        val browser = TestDevices.store()
        val browserId = memberId(browser)

        // The browser shows its code as a W1 link; the phone scans it, the browser's side keeps the
        // code as typed.
        val code = newCode()
        val link = SharingLinks.browserLinkUrl(code).substringAfter('#')
        // The cast throws if the parser returns another kind of code.
        val scanned = SharingLinks.parse(SharingLinks.TAG_BROWSER_LINK, link) as ScannedCode.BrowserLink
        val rdv = LinkRendezvous.forCode(provider, scanned.code.canonical)!!
        // The typed spelling, lowercase and without hyphens, gives the same rendezvous, so
        // derivation normalises the code.
        assertEquals(rdv, LinkRendezvous.forCode(provider, otherSpelling(code)))
        val inviterBox = platformHandshakeIntermediary(server.baseUrl, rdv)!!
        val joinerBox = platformHandshakeIntermediary(server.baseUrl, rdv)!!
        val inviter = RelayFrameChannel(provider, inviterBox, rdv, scanned.code.canonical, Role.INVITER)
        val joiner = RelayFrameChannel(provider, joinerBox, rdv, code.canonical, Role.JOINER)

        // The joiner answers the offer with its identity and with a frame too large for one blob.
        inviter.send(phoneKeys.identity.serialise())
        assertContentEquals(phoneKeys.identity.serialise(), joiner.receive())
        // A frame of LARGEST_FRAME_BYTES must arrive whole and after the identity, so the pieces
        // are put back together in send order.
        val bulky = provider.randomBytes(RelayFrameChannel.LARGEST_FRAME_BYTES)
        joiner.send(browser.deviceKeys().identity.serialise())
        joiner.send(bulky)
        val joined = DeviceIdentity.deserialise(inviter.receive())
        assertContentEquals(bulky, inviter.receive())

        // The phone adds the browser, parks the group's log on the relay and hands over the ring.
        val keys = phone.calendarKeys()!!
        val log = phone.membershipLog()!!.add(provider, joined, phoneKeys)
        // The pairing is saved again with the grown log and the browser as peer.
        phone.savePairing(phone.calendarId!!, keys.currentKey, log, browserId, null)
        // The log is published under a slot derived from the keys. The browser later fetches it
        // with the ring it receives.
        PairingLogMailbox(provider, server.baseUrl).publisher.publish(log, keys)
        // The calendar id is sent as UTF-8 and the key ring follows; the joiner reads them in that
        // order.
        inviter.send(phone.calendarId!!.encodeToByteArray())
        inviter.send(keys.serialise())

        // The browser takes the calendar, fetches the log and leaves its install id sealed.
        val calendarId = joiner.receive().decodeToString()
        val ring = EpochKeys.deserialise(joiner.receive())!!
        val fetched = PairingLogMailbox(provider, server.baseUrl).fetcher.fetch(ring)!!
        // The browser also stores the full ring. Its master key then equals the phone's, since the
        // ring's current key is the one the phone saved.
        browser.savePairing(calendarId, ring.currentKey, MembershipLog.deserialise(fetched), memberId(phone), "Phone", ring)
        val box = letterbox(rdv)
        // The install id is sealed under the current key and tied to this rendezvous.
        box.put(InstallIds.LINK_NAME, InstallIds.sealForLink(provider, ring.currentKey, rdv, "dev.main.7f3a"))

        // The phone records the browser as its own and sends it an unlock key.
        val installId = InstallIds.openFromLink(provider, keys.currentKey, rdv, box.await(InstallIds.LINK_NAME, 2.seconds, 50.milliseconds)!!)
        val unlockKey = WebUnlock.newKey(provider)
        phone.markCoDevice(browserId)
        // The link time is given explicitly as 1,000 ms so the note can be checked exactly.
        phone.noteLinked(browserId, installId, atMillis = 1_000)
        phone.storeWebUnlockKey(browserId, unlockKey)
        box.put(WebUnlock.LINK_KEY, WebUnlock.sealForLink(provider, keys.currentKey, rdv, unlockKey))
        assertContentEquals(unlockKey, WebUnlock.openFromLink(provider, ring.currentKey, rdv, box.get(WebUnlock.LINK_KEY)!!))
        // After this, neither sealed entry is left at the rendezvous, as the last two asserts
        // check.
        inviter.clearRendezvous()
        inviter.close()
        joiner.close()
        inviterBox.close()
        joinerBox.close()

        assertTrue(browser.isPaired())
        assertEquals(phone.calendarId, browser.calendarId)
        assertContentEquals(phone.masterKey(), browser.masterKey())
        assertEquals(setOf(memberId(phone)), browser.otherActiveMembers())
        assertEquals(setOf(browserId), phone.activeCoDevices())
        assertEquals("dev.main.7f3a", phone.linkedDeviceNotes()[browserId]?.installId)
        assertEquals(1_000L, phone.linkedDeviceNotes()[browserId]?.linkedAtMillis)
        assertContentEquals(unlockKey, phone.webUnlockKey(browserId))
        assertNull(box.get(InstallIds.LINK_NAME))
        assertNull(box.get(WebUnlock.LINK_KEY))
    }

    @Test
    fun `a wrong code finds no rendezvous or does not open`(): Unit = runBlocking {
        assertNull(LinkRendezvous.forCode(provider, ""))
        // Text that is no code gives null rather than a rendezvous.
        assertNull(LinkRendezvous.forCode(provider, "no such code!"))
        val code = newCode()
        val rdv = LinkRendezvous.forCode(provider, code.canonical)!!
        // Only the exact derived form is accepted: an uppercase or shortened rendezvous is
        // refused.
        assertFailsWith<IllegalArgumentException> { letterbox(rdv.uppercase()) }
        assertFailsWith<IllegalArgumentException> { letterbox(rdv.drop(1)) }
        channel(rdv, code.canonical, Role.INVITER).send("hello".encodeToByteArray())
        // The same rendezvous reached with another code's key: the offer does not open.
        assertFailsWith<RelayCodeRejected> { channel(rdv, newCode().canonical, Role.JOINER).receive() }
        // Link secrets sealed for one rendezvous open under no other.
        val key = provider.randomBytes(32)
        val other = LinkRendezvous.forCode(provider, newCode().canonical)!!
        // The same key with another rendezvous fails, because sealing is bound to the rendezvous.
        assertFails { InstallIds.openFromLink(provider, key, other, InstallIds.sealForLink(provider, key, rdv, "id")) }
        assertFails { WebUnlock.openFromLink(provider, key, other, WebUnlock.sealForLink(provider, key, rdv, key)) }
    }

    @Test
    fun `an offer collected unanswered is put back, and a silent peer times out`(): Unit = runBlocking {
        val code = newCode()
        val rdv = LinkRendezvous.forCode(provider, code.canonical)!!
        val offer = "offer".encodeToByteArray()
        // The short wait and 100 ms refresh let the offer be reposted within one receive.
        val inviter = channel(rdv, code.canonical, Role.INVITER, wait = 400.milliseconds, refresh = 100.milliseconds)
        inviter.send(offer)
        // Deleting i0 acts like a joiner that collected the offer and never answered.
        letterbox(rdv).delete("i0")
        // No answer ever came, so the timeout is not mid-ceremony, and the offer is back in i0.
        assertFalse(assertFailsWith<RelayChannelTimeout> { inviter.receive() }.midCeremony)
        assertNotNull(letterbox(rdv).get("i0"))
        val joiner = channel(rdv, code.canonical, Role.JOINER, wait = 300.milliseconds)
        // The joiner reads the reposted offer.
        assertContentEquals(offer, joiner.receive())
        // Nothing follows the first frame: the wait ends mid-ceremony.
        assertTrue(assertFailsWith<RelayChannelTimeout> { joiner.receive() }.midCeremony)
        // Frames of more than five pieces are refused before anything is posted.
        assertFailsWith<RelayChannelException> { joiner.send(ByteArray(RelayFrameChannel.LARGEST_FRAME_BYTES + 70_000)) }
        // Nothing was posted, so the joiner's first piece slot j0-0 stays empty.
        assertNull(letterbox(rdv).get("j0-0"))
    }

    @Test
    fun `the group's log is parked in the slot of its key, and only with a relay client`(): Unit = runBlocking {
        val log = MembershipLog.found(provider, TestDevices.store().deviceKeys())
        val keys = EpochKeys.founding(provider.randomBytes(32))
        val noClient = PairingLogMailbox(provider, server.baseUrl, clients = { null })
        // Without a relay client, publish throws and fetch gives null.
        assertFailsWith<RelayChannelException> { noClient.publisher.publish(log, keys) }
        assertNull(noClient.fetcher.fetch(keys))
        // A 10 ms wait makes fetching an empty slot return null quickly.
        val mailbox = PairingLogMailbox(provider, server.baseUrl, waitMillis = 10)
        assertNull(mailbox.fetcher.fetch(keys))
        mailbox.publisher.publish(log, keys)
        assertContentEquals(log.serialise(), mailbox.fetcher.fetch(keys))
        // A ring with a next epoch points to another slot, which is empty.
        assertNull(mailbox.fetcher.fetch(keys.withNextEpoch(provider.randomBytes(32))))
    }
}

/** A fresh pairing code, as the inviting device makes one. */
private fun newCode(): PairingCode {
    val alphabet = ('A'..'Z') + ('0'..'9')
    // The byte mask and modulo 36 keep every index inside the 36-character alphabet.
    val raw = TestDevices.provider.randomBytes(25).joinToString("") { alphabet[(it.toInt() and 0xFF) % alphabet.size].toString() }
    return PairingCode.of(PairingCode.canonicalise(raw)!!)
}

/** The same code as someone types it: no hyphens, lower case. */
private fun otherSpelling(code: PairingCode) = code.canonical.replace("-", "").lowercase()
