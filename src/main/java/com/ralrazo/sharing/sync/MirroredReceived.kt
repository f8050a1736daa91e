package com.ralrazo.sharing.sync

/**
 * A mirrored record, grouped by concern into parts.
 */
data class MirroredReceived(
    val rid: String,

    val link: ReceivedLinkPart?,

    val copy: ReceivedCopyPart?,

    val answer: ReceivedAnswerPart?,

    val host: ReceivedHostPart?,

    val calendar: ReceivedCalendarPart?,

    val struck: ReceivedStruckPart? = null,
)
