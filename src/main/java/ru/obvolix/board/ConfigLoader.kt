/*
 * Fetches the booking configuration of the current shift's venue through store.api, keyed by
 * venueId.
 */
package ru.obvolix.board

import kotlinx.coroutines.CoroutineScope

/** Загрузка настроек заведения. */
class ConfigLoader(private val store: BoardStore, private val current: Shift) {
    suspend operator fun invoke(scope: CoroutineScope): BookingConfig = store.api.config(current.venueId)
}
