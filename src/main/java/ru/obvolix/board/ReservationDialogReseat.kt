/*
 * Reseats row onto the tables taken from picks, dropping their fit values, and sets open to false
 * only when store.reseat returns true.
 */
package ru.obvolix.board

import androidx.compose.runtime.MutableState

internal suspend fun ReservationDialogReseat(
    store: BoardStore,
    row: Reservation,
    picks: List<Pair<FloorTable, ReseatFit>>,
    swapWith: Reservation?,
    open: MutableState<Boolean>,
) {
    if (store.reseat(row, picks.map { it.first }, swapWith)) open.value = false
}
