/*
 * Checks the board's pure rules with fixed inputs, without a server or UI. The at and booking
 * helpers put every time on one UTC day, so hours compare directly. Each test builds its own
 * bookings and varies one field at a time through copy, then asserts on the rule functions and on
 * the Reservation, Snapshot and VenueTime members that hold the timing, zone and fan logic. No
 * state is shared between tests.
 */
package ru.obvolix.board

import androidx.compose.ui.geometry.Offset
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the board's jobs rest on: sessions, reservation timing, reseating, zones, the fan, ETA and the venue day. */
class RulesTest {
    private fun at(hhmm: String) = Instant.parse("2026-03-10T$hhmm:00Z")
    /**
     * Start is stored as the ISO string of at(from). The vararg becomes tableIds, so a call with
     * no tables makes a booking tied to no table.
     */
    private fun booking(id: String, from: String, minutes: Int, vararg tables: String, status: String = "confirmed", zone: String = "A") =
        Reservation(id, zone, tables.toList(), start = at(from).toString(), durationMin = minutes, status = status)

    @Test
    fun deadSession() {
        // A 401 ends the session whatever its code, while a 403 is tested only with
        // board.no_device. A 409 conflict and a 500 keep the session.
        assertTrue(BoardHttpError(401, null, "").deadSession)
        assertTrue(BoardHttpError(403, "board.no_device", "").deadSession)
        assertFalse(BoardHttpError(409, "reservation.stale", "").deadSession)
        assertFalse(BoardHttpError(500, null, "").deadSession)
    }

    @Test
    fun reservationTiming() {
        val r = booking("r", "19:00", 60)
        // The 19:00 booking turns late between 19:15 and 19:16, so exactly 15 minutes past start
        // is not late yet.
        assertFalse(r.isLate(at("19:15")))
        assertTrue(r.isLate(at("19:16")))
        assertFalse(r.copy(status = "seated").isLate(at("19:30")))
        assertTrue(r.heldAt(at("19:00")))
        // The hold runs from 19:00 and is over at 20:00, which is start plus 60 minutes, so its
        // end is exclusive.
        assertFalse(r.heldAt(at("20:00")))
        // holdStart is the earlier of seatedAt and start: an early seat at 18:50 moves it, and a
        // late one at 19:10 leaves it at 19:00.
        assertEquals(at("18:50"), r.copy(seatedAt = at("18:50").toString()).holdStart)
        assertEquals(at("19:00"), r.copy(seatedAt = at("19:10").toString()).holdStart)
        val seated = r.copy(status = "seated", seatedAt = at("19:05").toString())
        assertEquals("confirmed", seated.statusAt(at("19:00")))
        assertEquals("seated", seated.statusAt(at("19:10")))
        assertEquals("requested", r.copy(status = "requested").statusAt(at("19:30")))
        val done = r.copy(status = "completed", closedAt = at("19:50").toString())
        // With closedAt at 19:50 and no seatedAt, 19:30 reads as seated and 19:55 as completed.
        assertEquals("seated", done.statusAt(at("19:30")))
        assertEquals("completed", done.statusAt(at("19:55")))
        // Each pair in actions starts with its target status: requested offers confirmed first,
        // seated offers only completed, and cancelled offers nothing.
        assertEquals("confirmed", r.copy(status = "requested").actions.first().first)
        assertEquals(listOf("completed"), seated.actions.map { it.first })
        assertTrue(r.copy(status = "cancelled").actions.isEmpty())
    }

    @Test
    fun reseatFitRules() {
        val row = booking("row", "19:00", 60, "t1")
        val t2 = FloorTable("t2", "A")
        assertEquals(ReseatFit(true), reseatFit(row, t2, listOf(row), 15))
        val blocker = booking("b", "19:30", 60, "t2")
        // One booking that clashes on t2 alone still fits, and it comes back as the blocker.
        assertEquals(ReseatFit(true, blocker), reseatFit(row, t2, listOf(row, blocker), 15))
        val second = booking("c", "18:30", 45, "t2")
        // c runs 18:30–19:15, so t2 now has two clashes with the 19:00–20:00 row and the move no
        // longer fits.
        assertEquals(ReseatFit(false), reseatFit(row, t2, listOf(row, blocker, second), 15))
        // A clash with a booking that also holds t3 gives no fit, even though it is the only
        // clash.
        assertEquals(ReseatFit(false), reseatFit(row, t2, listOf(row, booking("w", "19:30", 60, "t2", "t3")), 15))
        // The buffer after each end: 20:15 is clear of a 19:00–20:00 booking with 15 minutes, 20:10 is not.
        assertEquals(ReseatFit(true), reseatFit(row, t2, listOf(row, booking("d", "20:15", 60, "t2", "t4")), 15))
        // 20:10 is 10 minutes after the 20:00 end, inside the 15-minute buffer. Like w, d holds a
        // second table, so the move does not fit.
        assertEquals(ReseatFit(false), reseatFit(row, t2, listOf(row, booking("d", "20:10", 60, "t2", "t4")), 15))
    }

    @Test
    fun zoneRules() {
        val plan = FloorPlan(
            listOf(Zone("A", "a"), Zone("B", "b")),
            listOf(FloorTable("tA", "A"), FloorTable("tB", "B"), FloorTable("dB", "B", decor = true)),
        )
        val now = at("18:00")
        val inA = booking("inA", "19:00", 60, "tA")
        val tableInA = booking("tableInA", "19:00", 60, "tA", zone = "B")
        val unknownZone = booking("unknown", "19:00", 60, zone = "X")
        val decorB = booking("decorB", "19:00", 60, "dB", zone = "C")
        val seated = booking("seated", "17:00", 120, "tB", status = "seated", zone = "B")
        val snapshot = Snapshot(plan, reservations = listOf(seated, inA, tableInA, unknownZone, decorB))
        // Ids come back in snapshot order. tableInA counts for A through its table and for B
        // through its zoneId. unknown has a zone not in the plan and no tables, and it lists under
        // both zones.
        assertEquals(listOf("inA", "tableInA", "unknown"), snapshot.reservationsFor(Section.Find, "A", now).map { it.id })
        // A decor table places no booking in its zone.
        assertEquals(listOf("seated", "tableInA", "unknown"), snapshot.reservationsFor(Section.Find, "B", now).map { it.id })
        assertEquals(5, snapshot.reservationsFor(Section.Find, null, now).size)
        // With the plan cut to zone A alone, asking for A returns all five bookings, including
        // those tied to B and C.
        assertEquals(5, snapshot.copy(plan = plan.copy(zones = plan.zones.take(1))).reservationsFor(Section.Find, "A", now).size)
        assertEquals(listOf("seated"), snapshot.reservationsFor(Section.Seated, "B", now).map { it.id })
        val late = booking("late", "17:30", 60, "tA")
        val withLate = snapshot.copy(reservations = listOf(late, inA))
        // At 18:00, late started 30 minutes earlier, so it lists as Late, while inA at 19:00 lists
        // as Expected.
        assertEquals(listOf("late"), withLate.reservationsFor(Section.Late, "A", now).map { it.id })
        assertEquals(listOf("inA"), withLate.reservationsFor(Section.Expected, "A", now).map { it.id })
        // At 18:30 late's 60 minutes are over, and it no longer lists as Late.
        assertTrue(withLate.reservationsFor(Section.Late, "A", at("18:30")).isEmpty())

        fun wait(id: String, zone: String?, status: String = "waiting") = WaitEntry(id, id, zoneId = zone, status = status, createdAt = now.toString())
        val waiting = snapshot.copy(waiting = listOf(wait("w1", "A"), wait("w2", "B"), wait("w3", null), wait("w4", "A", "seated")))
        // Zone A gets its own entries and the zoneless one, in list order. w4 drops out because it
        // is no longer waiting.
        assertEquals(listOf("w1", "w3"), waiting.waitingFor("A").map { it.id })
        assertEquals(listOf("w1", "w2", "w3"), waiting.waitingFor(null).map { it.id })
    }

    @Test
    fun fan() {
        // A point within radius 34 of the centre picks no sector: (0,-20) is only 20 away.
        assertNull(fanSector(Offset(0f, -20f), 34f))
        // y grows downward, so the sectors run 0 up, 1 right, 2 down and 3 left, each point going
        // to the nearest direction.
        assertEquals(0, fanSector(Offset(0f, -50f), 34f))
        assertEquals(1, fanSector(Offset(50f, 10f), 34f))
        assertEquals(2, fanSector(Offset(-10f, 50f), 34f))
        assertEquals(3, fanSector(Offset(-50f, 0f), 34f))
        // The exact up-right diagonal, about 57 from the centre, goes to sector 0.
        assertEquals(0, fanSector(Offset(40f, -40f), 34f))
        val seated = booking("s", "19:00", 60, status = "seated")
        assertEquals(listOf(TableAction.Complete, TableAction.Extend, TableAction.Reseat, TableAction.Card), fanActions(seated))
        assertEquals(TableAction.Seat, fanActions(seated.copy(status = "confirmed"))[0])
        assertEquals(TableAction.History, fanActions(null)[3])
    }

    @Test
    fun eta() {
        // Each case matches the Strings formatter of its kind: 45 in minutes, a whole 120 as 2
        // hours, and 125 as hours and minutes from the total.
        assertEquals(Strings.formatEtaMinutes(45), formatEta(45))
        assertEquals(Strings.formatEtaHours(2), formatEta(120))
        assertEquals(Strings.formatEtaHoursMinutes(125), formatEta(125))
    }

    @Test
    fun venueDay() {
        // The venue day starts at 06:00 local time. Moscow is UTC+3, so the day boundary falls at
        // 03:00 UTC.
        val moscow = VenueTime("Europe/Moscow", 6)
        assertEquals(LocalDate.of(2026, 3, 9), moscow.day(Instant.parse("2026-03-10T02:59:00Z")))
        assertEquals(LocalDate.of(2026, 3, 10), moscow.day(Instant.parse("2026-03-10T03:00:00Z")))
        assertEquals(Instant.parse("2026-03-10T03:00:00Z"), moscow.start(LocalDate.of(2026, 3, 10)))
    }
}
