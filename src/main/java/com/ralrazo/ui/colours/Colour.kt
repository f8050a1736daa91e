/*
 * Keeps an opaque colour as three range-checked channels and converts it to upper-case "#RRGGBB"
 * text and back.
 */
package com.ralrazo.ui.colours

/**
 * An opaque sRGB colour, one 0..255 channel each. It travels as its [hex] text, which [fromHex]
 * reads back to the same colour.
 */
data class Colour(
    val red: Int,
    val green: Int,
    val blue: Int,
) {
    init {
        require(red in 0..255 && green in 0..255 && blue in 0..255) { "Colour channels run from 0 to 255" }
    }

    /** "#RRGGBB", upper case. */
    val hex: String
        get() = "#" + listOf(red, green, blue).joinToString("") { it.toString(16).padStart(2, '0').uppercase() }

    companion object {
        private val HEX = Regex("#?[0-9A-Fa-f]{6}")

        /** Reads "#RRGGBB" or "RRGGBB" in either case; anything else gives null. */
        fun fromHex(hex: String): Colour? {
            if (!HEX.matches(hex)) return null
            val rgb = hex.removePrefix("#").toInt(16)
            // Masking each shifted byte keeps every channel in 0..255, so init never fails on this
            // path; e.g. "#1a2B3c" is 0x1A2B3C, which gives 26, 43 and 60.
            return Colour(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
        }
    }
}
