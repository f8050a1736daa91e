package com.ralrazo.sharing.eventlink

/**
 * What the host's current draft spends against [InviteAllowance].
 *
 * One draft, many invitees. Each new named person costs one; a plus-one costs another.
 * Anyone with the link costs one for each step the host has raised its capacity.
 *
 * Invitees already held only cost the plus-ones above what they already hold.
 */
data class InviteCost(
    val people: Int,
    val plusOnes: Int,
    val anyone: Int,
) {
    val total: Int get() = people + plusOnes + anyone

    companion object {
        val NONE = InviteCost(0, 0, 0)

        /** What saving [next] against [held] spends — everything, if nothing is held yet. */
        fun of(held: InviteChoices?, next: InviteChoices): InviteCost {
            // With nothing held the map is empty, so every invitee counts as new.
            val before = held?.invites?.associateBy { it.id }.orEmpty()

            val newPeople = next.invites.filterNot { it.id in before }
            val keptPeople = next.invites.filter { it.id in before }

            val newPlusOnes = newPeople.sumOf { it.plusOnes }
            // A kept invitee is charged only for added plus-ones: held 1, now 3 costs 2; held 3,
            // now 1 costs 0, with no refund.
            val keptPlusOnes = keptPeople.sumOf { ((it.plusOnes - before.getValue(it.id).plusOnes).coerceAtLeast(0)) }

            val plusOnes = newPlusOnes + keptPlusOnes

            // Raising the cap costs its increase; lowering it, or leaving it, costs nothing.
            val nextCap = next.anyoneCapacity ?: 0
            val heldCap = held?.anyoneCapacity ?: 0
            val anyone = (nextCap - heldCap).coerceAtLeast(0)

            // Dropped invitees earn no credit.
            return InviteCost(people = newPeople.size, plusOnes = plusOnes, anyone = anyone)
        }
    }
}
