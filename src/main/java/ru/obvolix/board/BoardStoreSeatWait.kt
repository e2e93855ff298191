/*
 * Seats a waitlist entry at tables of one zone for the current day's shift, either as a local
 * seated booking lasting turnTimeMin in demo or through the server, and then removes the entry
 * from the waiting list.
 */
package ru.obvolix.board

import java.util.UUID

/** Посадить гостя из очереди на выбранные столы и убрать из ожидания. */
internal suspend fun BoardStore.seatWait(key: String, tables: List<FloorTable>, entry: WaitEntry) {
    val zoneId = tables.firstOrNull()?.zoneId
    // An empty table list has no zone and fails here, as does any mix of zones.
    check(zoneId != null && tables.all { it.zoneId == zoneId }) { "Выберите столы одного зала" }
    check(!otherShift) { "Посадить из очереди можно в текущую смену" }
    if (demo) {
        replace(
            Reservation(
                UUID.randomUUID().toString(), zoneId, tables.map { it.id }, guestName = entry.name,
                guestPhone = entry.phone, partySize = entry.partySize,
                start = now.toString(), durationMin = snapshot.config.turnTimeMin,
                status = "seated", comment = entry.comment.orEmpty(), seatedAt = now.toString(),
            )
        )
    } else {
        api.seatWait(key, entry.id, tables, snapshot.config.turnTimeMin)
    }
    // Removed locally in both modes, so the entry disappears even before the next refresh.
    snapshot = snapshot.copy(waiting = snapshot.waiting.filterNot { it.id == entry.id })
}
