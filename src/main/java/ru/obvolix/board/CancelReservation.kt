/*
 * Cancels a reservation through the store with the reason the user typed, after trimming it.
 */
package ru.obvolix.board

import androidx.compose.runtime.MutableState

internal suspend fun cancelReservation(
    store: BoardStore,
    reservation: Reservation,
    cancelReason: MutableState<String>,
    editCancel: MutableState<Boolean>,
    onClose: () -> Unit
) {
    val reason = cancelReason.value.trim()
    // If transition returns false, the editor flag stays set and onClose is not called.
    if (store.transition(reservation, "cancelled", reason)) {
        editCancel.value = false
        onClose()
    }
}
