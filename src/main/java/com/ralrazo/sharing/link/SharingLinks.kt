package com.ralrazo.sharing.link

import com.ralrazo.link.CalenditeLink
import com.ralrazo.link.LinkHandler
import com.ralrazo.link.ScannedPayload
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode

/**
 * The sharing package's link format: builds the URLs a QR encodes and parses
 * scanned payloads back into [ScannedCode]s, so both sides use one format.
 */
object SharingLinks : LinkHandler {
    /** Live pairing with someone nearby. */
    const val TAG_LIVE_PAIRING = "L1"

    /** A web browser asking to be linked. */
    const val TAG_BROWSER_LINK = "W1"

    /** Unlocking the calendar on a linked browser.
     *  The payload is `<sessionId>.<commitment>.<deviceId>`. */
    const val TAG_BROWSER_UNLOCK = "U1"

    /**
     * The invite tag has no constant. parse matches it case-sensitively, while the other three
     * tags match ignoring case.
     */
    override val tags: Set<String> = setOf(TAG_LIVE_PAIRING, TAG_BROWSER_LINK,
        TAG_BROWSER_UNLOCK, "A3")

    /** Longest raw code payload accepted before canonicalising. */
    private const val MAX_CODE_PAYLOAD = 29

    /**
     * Fields are joined with dots and parsing splits on dots, so a field containing a dot gives a
     * link that parses to null.
     */
    fun browserUnlockUrl(sessionId: String, commitment: String, deviceId: String): String =
        CalenditeLink.urlFor(TAG_BROWSER_UNLOCK, "$sessionId.$commitment.$deviceId")

    fun livePairingUrl(code: PairingCode): String = livePairingUrl(code.canonical)

    fun browserLinkUrl(code: PairingCode): String = browserLinkUrl(code.canonical)

    // String forms for a code already in canonical text form; hyphens are dropped.

    fun livePairingUrl(canonicalCode: String): String =
        CalenditeLink.urlFor(TAG_LIVE_PAIRING, canonicalCode.replace("-", ""))

    fun browserLinkUrl(canonicalCode: String): String =
        CalenditeLink.urlFor(TAG_BROWSER_LINK, canonicalCode.replace("-", ""))

    /**
     * Strict: a payload that does not decode for its tag yields null rather than
     * being tried as another kind of code.
     */
    override fun parse(tag: String, payload: String): ScannedPayload? {
        // Everything up to the first dot is dropped. With no dot, rest is empty, and every branch
        // except the invite one returns null.
        val rest = payload.substringAfter('.', "")
        return when {
            tag.equals(TAG_LIVE_PAIRING, ignoreCase = true) ->
                pairingCode(rest)?.let(ScannedCode::LivePairing)
            tag.equals(TAG_BROWSER_UNLOCK, ignoreCase = true) ->
                browserUnlock(rest)
            tag.equals(TAG_BROWSER_LINK, ignoreCase = true) ->
                pairingCode(rest)?.let(ScannedCode::BrowserLink)
            // The asynchronous ceremony - a signed invitation, parsed from the whole payload.
            tag == "A3" -> InviteLink.parse(payload)?.let(ScannedCode::AsyncInvite)
            else -> null
        }
    }

    private fun browserUnlock(rest: String): ScannedCode.BrowserUnlock? {
        // Lowercased first, so uppercase hex passes and the stored values are always lowercase.
        val parts = rest.lowercase().split(".")
        if (parts.size != 3) return null
        val (session, commitment, device) = parts
        if (session.length != 32 || commitment.length != 32 || device.length != 16) return null
        if (!parts.all { part -> part.all { it in '0'..'9' || it in 'a'..'f' } }) return null
        return ScannedCode.BrowserUnlock(session, commitment, device)
    }

    private fun pairingCode(raw: String): PairingCode? {
        // Length is capped before canonicalising, bounding the work done on an oversized scan. An
        // empty payload is rejected outright.
        if (raw.isEmpty() || raw.length > MAX_CODE_PAYLOAD) return null
        val canonical = PairingCode.canonicalise(raw) ?: return null
        // Any exception from of() becomes null, keeping parse strict.
        return runCatching { PairingCode.of(canonical) }.getOrNull()
    }
}
