package com.ralrazo.sharing.eventlink

/**
 * In-memory invite ledger that only keeps the count for the most recently
 * recorded month.
 */
class InMemoryInviteLedger : InviteLedger {
    private var month: String? = null
    private var count = 0

    /**
     * A new month restarts at zero; the same month adds, so 3 then 2 gives 5.
     */
    override fun sent(month: String): Int = if (month == this.month) count else 0

    override fun record(month: String, count: Int) {
        if (count <= 0) return
        this.count = sent(month) + count
        this.month = month
    }
}
