package com.ralrazo.link

/**
 * The preview shown for a scanned code: what it is ([icon], [title]), what
 * accepting it does ([action], [consequence] beside [consequenceIcon]), and
 * the label of the button that accepts it, or null when accepting is not
 * offered.
 */
data class ScanOutcome(
    val icon: ScanIcon,
    val title: String,
    val action: String,
    val consequence: String,
    val consequenceIcon: ScanIcon,
    val confirm: String?,
)
