/*
 * Builds a fresh Snapshot by loading the plan, config, waitlist, inbox and floor concurrently,
 * then fetching one day's reservations. Plan and config fall back to the store's existing snapshot
 * values when store.optional yields null. Config is awaited first because its venueTime picks the
 * day and its bounds.
 */
package ru.obvolix.board

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.refreshNewSnapshot(requestedDate: LocalDate?, store: BoardStore, current: Shift): Snapshot {
    val plan = async { store.optional { PlanLoader(store, current)(this) } ?: store.snapshot.plan }
    val cfg = async { store.optional { ConfigLoader(store, current)(this) } ?: store.snapshot.config }
    val wait = async { WaitlistLoader(store, current)(this) }
    val inbox = async { InboxOrEmptyLoader(store, current)(this) }
    val floor = async { FloorOrDefaultLoader(store, current)(this) }
    val config = cfg.await()
    // With no requested date, the day comes from store.now through venueTime, or a default
    // VenueTime() when config has none.
    val date = requestedDate ?: (config.venueTime ?: VenueTime()).day(store.now)
    // The window runs from the start of the date to the start of the next day.
    val book = store.api.reservations(
        current.venueId,
        (config.venueTime ?: VenueTime()).start(date),
        (config.venueTime ?: VenueTime()).start(date.plusDays(1)),
    )
    return Snapshot(plan.await(), config, book, wait.await(), inbox.await(), floor.await())
}
