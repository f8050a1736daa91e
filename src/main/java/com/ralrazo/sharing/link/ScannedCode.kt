package com.ralrazo.sharing.link

import com.ralrazo.link.ScanIcon
import com.ralrazo.link.ScanOutcome
import com.ralrazo.link.ScannedPayload
import org.layeredencryption.invite.InviteLink
import org.layeredencryption.pairing.PairingCode

/**
 * What a scanned code turned out to be.
 *
 * Every variant describes what ACCEPTING it does, so the confirmation shown to
 * the user comes from the app rather than from the scanned payload.
 */
sealed interface ScannedCode : ScannedPayload {
    /** Sharing calendars with someone nearby. */
    data class LivePairing(val code: PairingCode) : ScannedCode {
        /**
         * The text is constant, not built from the code, so nothing in a scanned payload can reach
         * the confirmation.
         */
        override val outcome = ScanOutcome(
            icon = ScanIcon.PERSON_ADD,
            title = "Share Calendars",
            action = "Someone nearby is inviting you to see each other's events.",
            consequence = "You will both compare a six digit number before anything " +
                "is shared.",
            consequenceIcon = ScanIcon.INFO,
            confirm = "Continue",
        )
    }

    /** A web browser asking to be linked to this calendar. */
    data class BrowserLink(val code: PairingCode) : ScannedCode {
        /**
         * The consequence names both read and edit access, and where to undo the link.
         */
        override val outcome = ScanOutcome(
            icon = ScanIcon.COMPUTER,
            title = "Link A Browser",
            action = "A web browser is asking to show your calendar.",
            consequence = "It will see your events and be able to edit them. You " +
                "can unlink it at any time from Linked Devices.",
            consequenceIcon = ScanIcon.INFO,
            confirm = "Continue",
        )
    }

    /** A linked browser asking to unlock the calendar: (session, commitment, device). */
    data class BrowserUnlock(
        val sessionId: String,
        val commitment: String,
        val deviceId: String,
    ) : ScannedCode {
        /**
         * None of the session, commitment or device values are shown. The user is told to check
         * the screen instead.
         */
        override val outcome = ScanOutcome(
            icon = ScanIcon.COMPUTER,
            title = "Unlock Your Calendar On A Computer",
            action = "A browser you have linked is asking to open your calendar.",
            consequence = "Your calendar will be readable on that computer until it " +
                "locks again. Only continue if you are looking at that screen.",
            consequenceIcon = ScanIcon.INFO,
            confirm = "Unlock",
        )
    }

    /** A signed invitation - the asynchronous ceremony. */
    data class AsyncInvite(val link: InviteLink) : ScannedCode {
        /**
         * confirm is null because accepting is not offered. The consequence text gives the user
         * the alternative.
         */
        override val outcome = ScanOutcome(
            icon = ScanIcon.MAIL,
            title = "An Invitation",
            action = "This is an invitation to share calendars, sent to you earlier.",
            consequence = "Accepting an invitation is not available in this " +
                "version yet. Ask them to invite you with a code instead, from " +
                "Share Calendar.",
            consequenceIcon = ScanIcon.SCHEDULE,
            confirm = null,
        )
    }
}
