package com.ralrazo.link

/** What a [LinkHandler] made of a scanned code. */
interface ScannedPayload {
    /** The preview to show before anything is done with it. */
    val outcome: ScanOutcome
}
