/*
 * Checks how PartnerEvents.instancesFor lays out another member's shared events over a date range.
 * One engine writes five events: some hidden, one weekly, one with a rule that does not read as a
 * step, and one with no date. The second engine adds one event of its own and reconciles from the
 * first. Its state is then read for the first member's id across July 2026 and grouped by date.
 * The assertions check which dates appear, where BUSY_TITLE replaces a title, and which times,
 * durations and end dates carry through.
 */
package com.ralrazo.sharing.sync

import com.ralrazo.models.EventOwner
import com.ralrazo.sharing.TestDevices
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class PartnerEventsTest {
    @Test
    fun `a partner's events show by date, hidden ones as Busy stand-ins`() = runBlocking<Unit> {
        val (a, b) = TestDevices.group(2)
        val ea = TestDevices.engine(a)
        val eb = TestDevices.engine(b)
        ea.edit(
            "lunch",
            mapOf(
                SharedField.TITLE to SharedValue.Text("Lunch"),
                SharedField.START_DATE to SharedValue.Date("2026-07-01"),
                SharedField.TIME to SharedValue.Time("12:30"),
            ),
        )
        ea.edit(
            "gym",
            mapOf(
                SharedField.TITLE to SharedValue.Text("Gym"),
                SharedField.START_DATE to SharedValue.Date("2026-07-07"),
                SharedField.TIME to SharedValue.Time("07:00"),
                SharedField.DSL_RULE to SharedValue.Text("every week"),
            ),
            hidden = true,
        )
        ea.edit(
            "late",
            mapOf(
                SharedField.TITLE to SharedValue.Text("Late shift"),
                SharedField.START_DATE to SharedValue.Date("2026-07-03"),
                SharedField.TIME to SharedValue.Time("23:00"),
                SharedField.DURATION_MINUTES to SharedValue.Number(90),
            ),
            hidden = true,
        )
        // A rule that does not read as a step is one occurrence, and never a step backwards.
        ea.edit(
            "swap",
            mapOf(
                SharedField.TITLE to SharedValue.Text("Swap"),
                SharedField.START_DATE to SharedValue.Date("2026-07-05"),
                SharedField.DSL_RULE to SharedValue.Text("every -1 days"),
            ),
        )
        // Hidden and without a start date: nothing to show.
        ea.edit("secret", mapOf(SharedField.TITLE to SharedValue.Text("Secret")), hidden = true)
        eb.edit("mine", mapOf(SharedField.TITLE to SharedValue.Text("Mine"), SharedField.START_DATE to SharedValue.Date("2026-07-01")))
        // This pulls the first engine's records into this state; without it, the query below would
        // find none of the first member's events.
        eb.reconcile(InMemoryTransport(ea))

        val days = PartnerEvents.instancesFor(
            eb.getState(), EventOwner(TestDevices.memberId(a)),
            LocalDate(2026, 7, 1), LocalDate(2026, 7, 31), ownIds = setOf("mine"),
        )
        // Worked out: Lunch falls on the 1st, Late shift on the 3rd, Swap once on the 5th, and the
        // weekly Gym on the 7th, 14th, 21st and 28th. Secret has no date, and Mine, on the 1st, is
        // not among them.
        assertEquals(listOf(1, 3, 5, 7, 14, 21, 28), days.keys.map { it.day }.sorted())
        val lunch = days.getValue(LocalDate(2026, 7, 1)).single()
        assertEquals("Lunch" to LocalTime(12, 30), lunch.title to lunch.time)
        val gym = days.getValue(LocalDate(2026, 7, 21)).single()
        // A hidden event keeps its time but shows BUSY_TITLE in place of its own title.
        assertEquals(PartnerEvents.BUSY_TITLE to LocalTime(7, 0), gym.title to gym.time)
        // Gym sets no duration, yet its occurrence carries 60 minutes.
        assertEquals(60, gym.series.duration.totalMinutes())
        val late = days.getValue(LocalDate(2026, 7, 3)).single().series
        assertEquals(PartnerEvents.BUSY_TITLE, late.title)
        // 23:00 plus 90 minutes ends at 00:30 on July 4, yet the occurrence is listed only under
        // July 3, where it starts.
        assertEquals(LocalDate(2026, 7, 4), late.endAnchor.date)
    }
}
