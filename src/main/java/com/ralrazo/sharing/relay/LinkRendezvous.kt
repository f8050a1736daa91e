package com.ralrazo.sharing.relay

import org.layeredencryption.CryptoProvider
import org.layeredencryption.toHexString
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.Rendezvous

/**
 * The shared-mailbox rendezvous for a device link, derived from the pairing
 * code both ends already hold.
 *
 * The code is [PairingCode.canonicalise]d first, so both ends derive the same
 * id however the code was entered.
 */
object LinkRendezvous {

    /** Mailbox key for the `Offer`. */
    const val OFFER = "offer"

    /** Mailbox key for the `Answer`. */
    const val ANSWER = "answer"

    /** Mailbox key for the grant, kept apart from [OFFER] and [ANSWER]. */
    const val GRANT = "grant"

    /**
     * @param code the pairing-code string both ends hold.
     * @return the rendezvous id as a hex string, or null for a string that is
     *   not a valid code.
     */
    fun forCode(provider: CryptoProvider, code: String): String? {
        // An invalid code returns null here, so no id is ever derived from raw input.
        val canonical = PairingCode.canonicalise(code) ?: return null
        // Both ends hash the same canonical form, so different spellings of one code give the same
        // hex id.
        return Rendezvous.id(provider, canonical).toHexString()
    }
}
