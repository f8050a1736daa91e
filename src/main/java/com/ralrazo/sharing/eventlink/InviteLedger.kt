package com.ralrazo.sharing.eventlink

/** Store of sent-invite counts per month. */
interface InviteLedger {
    /**
     * Returns the count stored for a month, keyed by the string given to record.
     */
    fun sent(month: String): Int
    fun record(month: String, count: Int)
}
