/*
 * Holds one invite's response counts and derives the invited total from four of those counts.
 */
package com.ralrazo.sharing.eventlink

/** Counts of responses for one invite. */
data class InviteTally(
    val going: Int,
    val cantMakeIt: Int,
    val notReplied: Int,
    val notSent: Int,
    val plusOnesGoing: Int,
    val anyoneGoing: Int,
    val anyoneCantMakeIt: Int,
) {
    /**
     * Sums only going, cantMakeIt, notReplied and notSent, leaving out the plus-one and anyone
     * counts; for example, 2+1+3+0 gives 6.
     */
    val invited: Int get() = going + cantMakeIt + notReplied + notSent
}
