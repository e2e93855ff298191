package ru.obvolix.board

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Five loads start in parallel; config is awaited first because the day and the reservation window
 * depend on its venue time.
 */
suspend fun CoroutineScope.refreshNewSnapshot(requestedDate: LocalDate?, store: BoardStore, current: Shift): Snapshot {
    val plan = async { loadPlan(store, current) }
    val cfg = async { loadConfig(store, current) }
    val wait = async { loadWaiting(store, current) }
    val inbox = async { loadInbox(store, current) }
    val call = async { loadCalls(store, current) }
    val config = cfg.await()
    // Without a requested date, the venue's current day is used, falling back to a default
    // VenueTime when none is configured.
    val date = requestedDate ?: (config.venueTime ?: VenueTime()).day(store.now)
    val book = store.api.reservations(
        current.venueId,
        (config.venueTime ?: VenueTime()).start(date),
        (config.venueTime ?: VenueTime()).start(date.plusDays(1)),
    )
    return Snapshot(plan.await(), config, book, wait.await(), inbox.await(), call.await())
}
