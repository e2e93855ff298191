package ru.obvolix.board

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dateLabel = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru-RU"))

private val timeLabel = DateTimeFormatter.ofPattern("HH:mm")

/** Time of day in the venue's timezone, HH:mm. */
fun BoardStore.time(instant: Instant): String =
    instant.atZone(venueTime.zone).format(timeLabel)

/**
 * The reservations belonging to one section in a given zone.
 *
 * The zone filter applies only when a zone is chosen and the venue has more
 * than one zone. A reservation then stays when its zone matches, when one of
 * its tables lies in the zone, or when it has no tables and a zone the plan
 * doesn't know.
 */
fun Snapshot.reservationsFor(section: Section, zoneId: String?, now: Instant): List<Reservation> {
    // Duplicate zone ids count once; with zero or one distinct zone the zone filter is skipped and
    // every reservation passes.
    val multiZone = plan.zones.map { it.id }.toSet().size > 1
    // Decor tables never place a reservation in a zone.
    val zoneTables = plan.tables.filter { !it.decor && it.zoneId == zoneId }.map { it.id }.toSet()

    return reservations
        .filter { r ->
            if (zoneId == null || !multiZone) return@filter true
            r.zoneId == zoneId ||
                r.tableIds.orEmpty().any { it in zoneTables } ||
                // no tables and a zone outside the plan — shown in every zone
                (r.tableIds.isNullOrEmpty() && r.zoneId !in plan.zones.map { it.id })
        }
        .filter { r ->
            when (section) {
                // Past its planned end a late reservation drops out of Late; Expected also
                // excludes it, so it shows in no section but a catch-all one.
                Section.Late -> r.isLate(now) && r.plannedEnd > now
                Section.Seated -> r.status == "seated"
                Section.Expected -> (r.status == "requested" || r.status == "confirmed") && !r.isLate(now)
                Section.ReservationHistory -> !r.active
                else -> true
            }
        }
        // Upcoming in time order, history — newest first.
        .let { if (section == Section.ReservationHistory) it.sortedByDescending { r -> r.start } else it.sortedBy { r -> r.start } }
}

/** Waiting entries of one zone; entries whose zone is not in the plan show in every zone. */
fun Snapshot.waitingFor(zoneId: String?): List<WaitEntry> {
    val multiZone = plan.zones.map { it.id }.toSet().size > 1
    return waiting.filter { w ->
        w.status == "waiting" && (zoneId == null || !multiZone || w.zoneId == zoneId || w.zoneId !in plan.zones.map { it.id })
    }
}

/**
 * The status shown to the host.
 *
 * A late reservation that hasn't reached its planned end shows as late;
 * otherwise the raw status maps to its label, unknown ones pass through as is.
 */
fun Reservation.hostStatus(now: Instant): String = when {
    // Lateness wins over the raw status, so a late seated reservation still reads as late until
    // its planned end.
    isLate(now) && plannedEnd > now -> Strings.LATE.get()
    else -> when (status) {
        "seated" -> Strings.SEATED.get()
        "confirmed" -> Strings.AWAITING.get()
        "requested" -> Strings.REQUESTED.get()
        "arrived" -> Strings.ARRIVED.get()
        "no_show" -> Strings.NO_SHOW.get()
        "cancelled" -> Strings.CANCELLED.get()
        "completed" -> Strings.COMPLETED.get()
        else -> status
    }
}

/**
 * Clamped at zero so an addedAt later than the current clock never yields a negative wait.
 */
val WaitEntry.waitingMinutes: Int
    get() = java.time.Duration.between(addedAt, Instant.now()).toMinutes().toInt().coerceAtLeast(0)

/** Minutes as a short estimate: under an hour as minutes, from an hour on as hours (and minutes). */
fun formatEta(minutes: Int): String =
    when {
        minutes < 60 -> Strings.formatEtaMinutes(minutes)
        // Whole hours use the hours-only form: 120 gives 2; 125 falls through to hours and
        // minutes.
        minutes % 60 == 0 -> Strings.formatEtaHours(minutes / 60)
        else -> Strings.formatEtaHoursMinutes(minutes)
    }
