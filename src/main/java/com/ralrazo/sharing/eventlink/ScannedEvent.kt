package com.ralrazo.sharing.eventlink

import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload

/**
 * A scanned event share link. The preview it shows says nothing about the event itself.
 */
data class ScannedEvent(val link: EventShareLink) : ScannedPayload {
    /**
     * Built only from constants, never from link, so every scanned event shows the same preview.
     */
    override val outcome = ScanOutcome(
        ScanIcon.SCHEDULE,
        "An Event",
        "Someone has shared an event with you.",
        "You can read it and add it to your calendar. They only hear back if you reply.",
        ScanIcon.INFO,
        "Open",
    )
}
