// Stand-in for the org.layeredencryption crypto library: the signed-invitation link, tag "A3". It
// is parsed only: "A3." followed by a non-empty base64url body, kept as text.
package org.layeredencryption.invite

import java.util.Base64

/** A scanned invitation link; [body] is its base64url part. */
data class InviteLink(val body: String) {
    companion object {
        private const val PREFIX = "A3."

        /** The link in [payload] (the whole scanned text), or null when it is not one. */
        fun parse(payload: String): InviteLink? {
            if (!payload.startsWith(PREFIX)) return null
            val body = payload.removePrefix(PREFIX).ifEmpty { return null }
            return runCatching { Base64.getUrlDecoder().decode(body) }.map { InviteLink(body) }.getOrNull()
        }
    }
}
