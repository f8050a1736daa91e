package com.ralrazo.sharing.eventlink

import kotlin.comparisons.compareValues

/** Orders collected replies by their time, earliest first. */
class CollectedReplyAtComparator :
    Comparator<CollectedReply> {
    /**
     * Equal times compare as zero, so a stable sort keeps those replies in their incoming order.
     */
    override fun compare(a: CollectedReply, b: CollectedReply) =
        compareValues(a.at, b.at)
}
