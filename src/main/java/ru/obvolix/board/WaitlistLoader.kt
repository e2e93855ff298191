/*
 * Fetches the waitlist of the current shift's venue through store.api; no wrapper here catches
 * errors, so any exception from the call reaches the caller.
 */
package ru.obvolix.board

import kotlinx.coroutines.CoroutineScope

/** Загрузка листа ожидания. */
class WaitlistLoader(private val store: BoardStore, private val current: Shift) {
    suspend operator fun invoke(scope: CoroutineScope): List<WaitEntry> =
        store.api.waitlist(current.venueId)
}
