package com.ralrazo.ui.colours

/** One colour for the light theme and one for the dark theme. */
data class ColourLightDark(
    val lightColour: Colour,
    val darkColour: Colour,
)
