/*
 * Checks how scanned links are routed and parsed. scan takes the fragment after '#', reads the tag
 * before the first '.', and hands the fragment to the first handler that lists the tag. The first
 * test checks that each link kind comes back as the right payload with its confirm text and icon.
 * The second holds the parsers to strict rules on tag case, number of parts, hex and length, and
 * on tags matching the content.
 */
package com.ralrazo.sharing.link

import com.ralrazo.link.CalenditeLink
import com.ralrazo.link.LinkHandler
import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScannedPayload
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.eventlink.EventLinks
import com.ralrazo.sharing.eventlink.EventShareLink
import com.ralrazo.sharing.eventlink.ScannedEvent
import org.junit.jupiter.api.Test
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ScannedCodesTest {
    private val provider = TestDevices.provider
    private val handlers: List<LinkHandler> = listOf(SharingLinks, EventLinks)

    /** Routes a scanned link's fragment by its tag, as the app's scanner does. */
    private fun scan(url: String): ScannedPayload? {
        // substringAfter returns the whole string when there is no '#', so text without a fragment
        // is read as one.
        val fragment = url.substringAfter('#')
        val tag = fragment.substringBefore('.')
        // The first handler in list order that lists the tag wins. An unknown tag gives null.
        return handlers.firstOrNull { tag in it.tags }?.parse(tag, fragment)
    }

    /**
     * Session and commitment are 32 lowercase hex characters and the device part is 16, the
     * lengths the unlock parser accepts.
     */
    private val session = "0123456789abcdef".repeat(2)
    private val commitment = "fedcba9876543210".repeat(2)
    private val device = "00112233aabbccdd"

    @Test
    fun `each scanned link is told apart and previewed with the app's own text`() {
        val code = newCode()
        val event = EventShareLink.create(provider, provider.randomBytes(32))
        // The hybrid event link is built from a device's signing public key rather than 32 random
        // bytes.
        val hybridEvent = EventShareLink.create(provider, TestDevices.store().deviceKeys().identity.signingPublicKey)
        val scans = listOf(
            SharingLinks.livePairingUrl(code),
            SharingLinks.browserLinkUrl(code),
            SharingLinks.browserUnlockUrl(session, commitment, device),
            event.url(),
            hybridEvent.url(),
            CalenditeLink.urlFor("A3", "aGVsbG8"),
        ).map(::scan)
        assertEquals(
            listOf(
                ScannedCode.LivePairing(code),
                ScannedCode.BrowserLink(code),
                ScannedCode.BrowserUnlock(session, commitment, device),
                ScannedEvent(event),
                ScannedEvent(hybridEvent),
                ScannedCode.AsyncInvite(InviteLink("aGVsbG8")),
            ),
            scans,
        )
        // Unlock links confirm with "Unlock", event links with "Open" and the async invite with no
        // confirm text.
        assertEquals(
            listOf("Continue", "Continue", "Unlock", "Open", "Open", null),
            scans.map { it!!.outcome.confirm },
        )
        assertEquals(ScanIcon.PERSON_ADD, scans[0]!!.outcome.icon)
        // An empty code, or one longer than any code, is no code at all.
        assertNull(SharingLinks.parse("W1", "W1."))
        assertNull(SharingLinks.parse("W1", "W1." + "a".repeat(30)))
    }

    @Test
    fun `parsing is strict about tags, parts and their shapes`() {
        // Hyphens are removed, the way someone types the code.
        val code = newCode().canonical.replace("-", "")
        // Sharing tags match in any case, the invite tag only as written.
        assertEquals(ScannedCode.BrowserLink(PairingCode.of(PairingCode.canonicalise(code)!!)), SharingLinks.parse("w1", "w1.$code"))
        assertNull(SharingLinks.parse("a3", "a3.$code"))
        assertNull(SharingLinks.parse("X1", "X1.$code"))
        // The right tag argument with a fragment that lacks the tag prefix is still refused.
        assertNull(SharingLinks.parse("L1", code))
        // Unlock codes: uppercase hex is taken in lower case; a short part, a non-hex part or a
        // missing part is refused.
        assertEquals(
            ScannedCode.BrowserUnlock(session, commitment, device),
            SharingLinks.parse("U1", "U1.${session.uppercase()}.$commitment.$device"),
        )
        // drop(1) leaves 31 characters, one short of the session length.
        assertNull(SharingLinks.parse("U1", "U1.${session.drop(1)}.$commitment.$device"))
        // The length is right, but 'g' is not hex.
        assertNull(SharingLinks.parse("U1", "U1.${session.dropLast(1)}g.$commitment.$device"))
        assertNull(SharingLinks.parse("U1", "U1.$session.$commitment"))
        // Event links: the tag must fit the fingerprint, and pasted text is not a fragment.
        val event = EventShareLink.create(provider, provider.randomBytes(32))
        val hybrid = EventShareLink.create(provider, ByteArray(1984) { it.toByte() })
        assertEquals(ScannedEvent(event), EventLinks.parse("E1", event.fragment()))
        // The hybrid link's body behind an E1 tag does not fit that tag's fingerprint.
        assertNull(EventLinks.parse("E1", "E1." + hybrid.fragment().substringAfter('.')))
        // An E3 tag with an E1 fragment is a mismatch.
        assertNull(EventLinks.parse("E3", event.fragment()))
        assertNull(EventLinks.parse("E1", "https://x/#" + event.fragment()))
        // An extra trailing part is refused.
        assertNull(EventLinks.parse("E1", event.fragment() + ".AAAA"))
    }
}

/** A fresh pairing code, as the inviting device makes one. */
private fun newCode(): PairingCode {
    val alphabet = ('A'..'Z') + ('0'..'9')
    // Masking keeps each byte in 0..255, and modulo 36 picks a letter or digit, so every character
    // is in the alphabet.
    val raw = TestDevices.provider.randomBytes(25).joinToString("") { alphabet[(it.toInt() and 0xFF) % alphabet.size].toString() }
    return PairingCode.of(PairingCode.canonicalise(raw)!!)
}
