/*
 * Carries the five live-pairing messages through LanWire encode and decode round trips with no
 * socket, checking that each field survives. Message 2 uses a real X-Wing encapsulation and
 * message 5 a real membership log. Both stores then save the pairing and see each other as the
 * only other member. Every decoder checks the frame's step number first and refuses others with a
 * PairingException that names the expected and actual steps. newCode builds codes the way the
 * inviting device does.
 */
package com.ralrazo.sharing.lan

import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.TestDevices.memberId
import com.ralrazo.sharing.link.ScannedCode
import com.ralrazo.sharing.link.SharingLinks
import org.junit.jupiter.api.Test
import org.layeredencryption.XWing
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.InviterComplete
import org.layeredencryption.pairing.InviterConfirm
import org.layeredencryption.pairing.InviterHello
import org.layeredencryption.pairing.JoinerResponse
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingException
import org.layeredencryption.pairing.Rendezvous
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LanPairingTest {
    private val provider = TestDevices.provider

    @Test
    fun `live pairing frames carry the ceremony from the scanned code to the joined calendar`() {
        val inviter = TestDevices.store()
        val joiner = TestDevices.store()
        val inviterKeys = inviter.deviceKeys()

        // The joiner scans the inviter's L1 code; both advertise and browse the same LAN name.
        val code = newCode()
        // The live-pairing URL carries its payload after '#'. Parsing that fragment with the
        // live-pairing tag must give back the same code.
        val scanned = SharingLinks.parse(SharingLinks.TAG_LIVE_PAIRING, SharingLinks.livePairingUrl(code).substringAfter('#'))
        assertEquals(ScannedCode.LivePairing(code), scanned)
        // The LAN instance name comes from the rendezvous id of the canonical code, so the
        // advertiser and the browser meet only when their codes agree.
        val name = LanNames.pairingInstanceName(Rendezvous.id(provider, code.canonical))
        assertEquals(name, LanNames.pairingInstanceName(Rendezvous.id(provider, (scanned as ScannedCode.LivePairing).code.canonical)))
        // The name is "pair-" followed by 24 lowercase hex characters.
        assertTrue(name.matches(Regex("pair-[0-9a-f]{24}")), name)

        // Message 1: the inviter's one-time key and identity.
        val oneTime = XWing.generateKeyPair(provider)
        val commitment = provider.randomBytes(32)
        val hello = LanWire.decodeInviterHello(LanWire.encode(InviterHello(oneTime.publicKey, inviterKeys.identity, commitment)))
        assertContentEquals(oneTime.publicKey, hello.xWingPublicKey)
        assertContentEquals(inviterKeys.identity.serialise(), hello.inviterDeviceIdentity.serialise())
        assertContentEquals(commitment, hello.sasCommitment)

        // Message 2: the joiner encapsulates to it; the inviter recovers the same secret.
        val encapsulation = XWing.encapsulate(provider, hello.xWingPublicKey)
        val joinerMac = provider.randomBytes(32)
        val response = LanWire.decodeJoinerResponse(
            LanWire.encode(JoinerResponse(encapsulation.ciphertext, joiner.deviceKeys().identity, joinerMac)),
        )
        // The inviter decapsulates the received ciphertext with its one-time private key, and the
        // result must equal the joiner's shared secret.
        assertContentEquals(encapsulation.sharedSecret, XWing.decapsulate(provider, oneTime.privateKey, response.kemCiphertext))
        assertContentEquals(joinerMac, response.joinerMac)

        // Messages 3 to 5: confirmation, the compared number, and the log with the joiner in it.
        val nonce = provider.randomBytes(16)
        val confirm = LanWire.decodeInviterConfirm(LanWire.encode(InviterConfirm(provider.randomBytes(32), nonce)))
        assertContentEquals(nonce, confirm.sasNonce)
        // Message 4 has no body. The decoder only checks that the step is 4.
        LanWire.decodeSasConfirmed(LanWire.encodeSasConfirmed())
        // The inviter founds the log and then adds the joiner's identity taken from message 2,
        // signing with its own keys.
        val log = MembershipLog.found(provider, inviterKeys).add(provider, response.joinerDeviceIdentity, inviterKeys)
        val complete = LanWire.decodeInviterComplete(LanWire.encode(InviterComplete(log.serialise())))

        val masterKey = provider.randomBytes(32)
        // Both stores save the same calendar id and master key, and each names the other as peer.
        // The joiner's log is rebuilt from the message 5 bytes.
        inviter.savePairing("cal-lan", masterKey, log, memberId(joiner), "Robin")
        joiner.savePairing("cal-lan", masterKey, MembershipLog.deserialise(complete.membershipLog), memberId(inviter), "Sam")
        assertTrue(joiner.isPaired())
        assertEquals(setOf(memberId(inviter)), joiner.otherActiveMembers())
        assertEquals(setOf(memberId(joiner)), inviter.otherActiveMembers())

        // A frame read as the wrong step is refused.
        val wrongStep = assertFailsWith<PairingException> { LanWire.decodeInviterHello(LanWire.encode(response)) }
        assertEquals("Expected pairing message 1, got 2", wrongStep.message)
    }

    @Test
    fun `the tag-only confirmation and sync frames are refused as pairing steps`() {
        val confirm = LanWire.encode(InviterConfirm(ByteArray(32), ByteArray(16)))
        val sas = assertFailsWith<PairingException> { LanWire.decodeSasConfirmed(confirm) }
        assertEquals("Expected pairing message 4, got 3", sas.message)
        // A sync-auth frame carries step 11, which no pairing decoder accepts.
        val sync = assertFailsWith<PairingException> { LanWire.decodeInviterComplete(LanWire.encodeSyncAuth(ByteArray(8))) }
        assertEquals("Expected pairing message 5, got 11", sync.message)
    }
}

/** A fresh pairing code, as the inviting device makes one. */
private fun newCode(): PairingCode {
    val alphabet = ('A'..'Z') + ('0'..'9')
    // Masking with 0xFF turns a signed byte into 0..255 before taking it modulo 36, so the index
    // is never negative. For example, byte -1 gives 255, 255 % 36 is 3, which picks 'D'.
    val raw = TestDevices.provider.randomBytes(25).joinToString("") { alphabet[(it.toInt() and 0xFF) % alphabet.size].toString() }
    // canonicalise returns a nullable result, and !! throws if it is null.
    return PairingCode.of(PairingCode.canonicalise(raw)!!)
}
