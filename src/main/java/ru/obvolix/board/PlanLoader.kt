/*
 * Fetches the floor plan for the current shift's venue through store.api, using the shift's
 * venueId as the key.
 */
package ru.obvolix.board

import kotlinx.coroutines.CoroutineScope

/**
 * Загрузка схемы зала.
 */
class PlanLoader(private val store: BoardStore, private val current: Shift) {
    suspend operator fun invoke(scope: CoroutineScope): FloorPlan =
        store.api.plan(current.venueId)
}
