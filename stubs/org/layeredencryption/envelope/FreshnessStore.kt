// Stand-in for the org.layeredencryption crypto library: replay protection for lane envelopes.
// Per (context id, lane) it keeps the highest seq delivered and accepts only higher ones.
package org.layeredencryption.envelope

/** Decides whether an envelope is new enough to deliver, and records it once delivered. */
interface FreshnessStore {
    /** Whether [seq] would be accepted now, without recording anything. */
    fun wouldAccept(contextId: String, lane: String, seq: Int, epoch: Int): Boolean

    /**
     * Runs [deliver] and records [seq] when it is fresh; returns whether it ran. Nothing is recorded
     * when [deliver] throws, and its exception comes out unchanged.
     */
    fun deliverIfFresh(contextId: String, lane: String, seq: Int, epoch: Int, deliver: () -> Unit): Boolean
}

/** A [FreshnessStore] held in memory only. */
class InMemoryFreshnessStore() : FreshnessStore {
    private val highest = HashMap<Pair<String, String>, Int>()

    @Synchronized
    override fun wouldAccept(contextId: String, lane: String, seq: Int, epoch: Int): Boolean =
        highest[contextId to lane].let { it == null || seq > it }

    @Synchronized
    override fun deliverIfFresh(
        contextId: String,
        lane: String,
        seq: Int,
        epoch: Int,
        deliver: () -> Unit,
    ): Boolean {
        if (!wouldAccept(contextId, lane, seq, epoch)) return false
        deliver()
        highest[contextId to lane] = seq
        return true
    }
}
