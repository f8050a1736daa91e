package com.ralrazo.sharing.eventlink

import com.ralrazo.entitlements.InvitePool
import com.ralrazo.entitlements.Tier
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * What the host can still invite this month: [sent] invites against the
 * tier's monthly [limit], drawn from the tier's [pool].
 */
data class InviteAllowance(
    val limit: Int,
    val sent: Int,
    val pool: InvitePool,
    /** The first of next month. */
    val renewsOn: LocalDate,
) {
    /**
     * Clamped so a limit below what was already sent, say limit 10 and sent 12, leaves 0 rather
     * than a negative count.
     */
    val left: Int get() = (limit - sent).coerceAtLeast(0)

    /** How far a send of [cost] would run past the limit. */
    fun over(cost: Int): Int = (cost - left).coerceAtLeast(0)

    fun allows(cost: Int): Boolean = over(cost) == 0

    companion object {
        fun of(tier: Tier, sent: Int, today: LocalDate): InviteAllowance = InviteAllowance(
            limit = tier.monthlyInvites,
            sent = sent,
            pool = tier.invitePool,
            renewsOn = firstOfNextMonth(today),
        )

        /** `"2026-07"`: year and zero-padded month of [date]. */
        fun monthKey(date: LocalDate): String =
            "${date.year}-${date.month.ordinal.plus(1).toString().padStart(2, '0')}"

        /**
         * Snapping to day 1 first means 31 January becomes 1 February, and December rolls into
         * January of the next year.
         */
        private fun firstOfNextMonth(date: LocalDate): LocalDate =
            LocalDate(date.year, date.month, 1).plus(DatePeriod(months = 1))
    }
}
