// Stand-in for the org.layeredencryption crypto library: the pairing code two devices share. The
// canonical form is 25 characters from A-Z and 0-9 in five hyphen-joined groups of five, e.g.
// "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY"; any case and any hyphens are accepted on input.
package org.layeredencryption.pairing

/** A pairing code in its canonical form. */
data class PairingCode(val canonical: String) {
    init {
        require(canonicalise(canonical) == canonical) { "Not a canonical pairing code" }
    }

    companion object {
        private const val GROUPS = 5
        private const val GROUP_SIZE = 5

        /** The canonical form of [raw], or null when it is not a pairing code. */
        fun canonicalise(raw: String): String? {
            val characters = raw.replace("-", "").uppercase()
            if (characters.length != GROUPS * GROUP_SIZE) return null
            if (!characters.all { it in 'A'..'Z' || it in '0'..'9' }) return null
            return characters.chunked(GROUP_SIZE).joinToString("-")
        }

        /** The code whose canonical form is [canonical]; throws for anything else. */
        fun of(canonical: String): PairingCode = PairingCode(canonical)
    }
}
