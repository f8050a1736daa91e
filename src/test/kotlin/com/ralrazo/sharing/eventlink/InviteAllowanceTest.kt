/*
 * Tests the monthly invite allowance end to end: a draft's cost is found by comparing it with the
 * previous draft, checked against the allowance for the device's tier and the month's count so
 * far, and then recorded in a per-month ledger. The private spend helper follows the app's gate
 * order: month key, ledger count, allowance, refusal with the overshoot, and only then the record.
 * The in-memory ledger and the sealed ledger must both follow the same add-up and reset rules.
 */
package com.ralrazo.sharing.eventlink

import com.ralrazo.entitlements.InvitePool
import com.ralrazo.entitlements.Tier
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.sealed.InMemoryKeyValueStorage
import com.ralrazo.sharing.storage.sealed.SealedStore
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test

class InviteAllowanceTest {
    private val provider = TestDevices.provider

    /**
     * Each call seals a new in-memory storage under a random 32-byte key, so every ledger starts
     * empty.
     */
    private fun ledger() = SealedInviteLedger(SealedStore(provider, provider.randomBytes(32), InMemoryKeyValueStorage(), "ledger"))

    /**
     * Each pair becomes an invitee whose id and name are both the given string, with that many
     * plus-ones; anyone passes straight through.
     */
    private fun draft(vararg plusOnes: Pair<String, Int>, anyone: Int? = null) =
        InviteChoices(ShareOptions(), plusOnes.map { (id, n) -> InviteDraft(id, id, plusOnes = n) }, anyone)

    /** The app's gate before publishing: spend [cost] of this month's allowance, or refuse. */
    private fun spend(device: SharedCalendarStore, ledger: InviteLedger, today: LocalDate, cost: InviteCost) {
        val month = InviteAllowance.monthKey(today)
        val allowance = InviteAllowance.of(device.sharingTier(), ledger.sent(month), today)
        // Refusing before recording leaves the ledger unchanged on failure, and the test later
        // relies on the count still being 4.
        if (!allowance.allows(cost.total)) throw InviteLimitException(allowance.over(cost.total))
        ledger.record(month, cost.total)
    }

    @Test
    fun `J23 budgets invites against the monthly allowance`() {
        val device = TestDevices.store()
        val ledger = ledger()
        val today = LocalDate(2026, 7, 15)
        val first = draft("ann" to 1, "bob" to 0, anyone = 1)
        // Worked cost from no earlier draft: two people, ann's one plus-one and one anyone, which
        // totals 4.
        assertEquals(InviteCost(people = 2, plusOnes = 1, anyone = 1), InviteCost.of(null, first))
        spend(device, ledger, today, InviteCost.of(null, first))
        // A count of nothing is not recorded.
        ledger.record("2026-07", 0)

        val allowance = InviteAllowance.of(device.sharingTier(), ledger.sent("2026-07"), today)
        // This holds once the 4 spent are counted. A later raise of 2 is over by 1, which leaves 1
        // of this allowance.
        assertEquals(InviteAllowance(5, 4, InvitePool.Personal, LocalDate(2026, 8, 1)), allowance)
        val raised = draft("ann" to 3, "bob" to 0, anyone = 1)
        // Only ann's rise from 1 to 3 plus-ones is charged. Both people were already counted and
        // anyone did not change.
        assertEquals(InviteCost(0, 2, 0), InviteCost.of(first, raised))
        val refused = assertFailsWith<EventLinkException> { spend(device, ledger, today, InviteCost.of(first, raised)) }
        assertEquals(1, assertIs<InviteLimitException>(refused).over)
        assertEquals(4, ledger.sent("2026-07"))

        // The same refused raise passes under Duo and takes the month's count from 4 to 6. The
        // pool then reads Shared.
        device.setSharingTier(Tier.Duo)
        spend(device, ledger, today, InviteCost.of(first, raised))
        assertEquals(6, ledger.sent("2026-07"))
        assertEquals(InvitePool.Shared, InviteAllowance.of(device.sharingTier(), 6, today).pool)
    }

    @Test
    fun `the allowance never goes below nothing and renews on the first of next month`() {
        // With 7 sent, left is clamped at 0. The whole cost counts as overshoot, so over(3) is 3,
        // and only a cost of 0 is allowed.
        val spent = InviteAllowance.of(Tier.Free, sent = 7, today = LocalDate(2026, 1, 31))
        assertEquals(0, spent.left)
        assertEquals(3, spent.over(3))
        assertTrue(spent.allows(0))
        assertFalse(spent.allows(1))
        assertEquals(LocalDate(2026, 2, 1), spent.renewsOn)
        // Mid-December renews on 1 January of the next year.
        assertEquals(LocalDate(2027, 1, 1), InviteAllowance.of(Tier.Team, 0, LocalDate(2026, 12, 15)).renewsOn)
        assertEquals("2026-01", InviteAllowance.monthKey(LocalDate(2026, 1, 31)))
        assertEquals("2026-12", InviteAllowance.monthKey(LocalDate(2026, 12, 1)))
    }

    @Test
    fun `a draft costs what it adds, and nothing comes back for what it drops`() {
        val held = draft("ann" to 3, "bob" to 1, anyone = 5)
        // Dropping bob and lowering ann and anyone gives back nothing, so the cost is NONE rather
        // than negative.
        assertEquals(InviteCost.NONE, InviteCost.of(held, draft("ann" to 1, anyone = 2)))
        // The new cy counts as 1 person with 2 plus-ones, anyone going from 5 to 8 adds 3, and ann
        // is unchanged: 1 + 2 + 3 = 6.
        assertEquals(InviteCost(1, 2, 3), InviteCost.of(held, draft("ann" to 3, "cy" to 2, anyone = 8)))
        assertEquals(6, InviteCost(1, 2, 3).total)
    }

    @Test
    fun `the ledgers add up a month and start again in a new one`() {
        for (ledger in listOf(InMemoryInviteLedger(), ledger())) {
            ledger.record("2026-07", 3)
            ledger.record("2026-07", 2)
            // A negative count is ignored, so July stays at 3 + 2 = 5.
            ledger.record("2026-07", -4)
            assertEquals(5, ledger.sent("2026-07"))
            assertEquals(0, ledger.sent("2026-08"))
            ledger.record("2026-08", 1)
            assertEquals(1, ledger.sent("2026-08"))
            // Recording in August makes July read 0, so only the latest month's count is kept.
            assertEquals(0, ledger.sent("2026-07"))
        }
    }
}
