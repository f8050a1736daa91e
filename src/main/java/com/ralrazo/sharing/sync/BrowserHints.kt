package com.ralrazo.sharing.sync

/**
 * What the browsers report about themselves: their [brands], and whether
 * Brave or Arc was recognised.
 */
data class BrowserHints(
    val brands: Map<String, String> = emptyMap(),
    val isBrave: Boolean = false,
    val isArc: Boolean = false,
)
