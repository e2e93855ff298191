/*
 * Moves a reservation to the given status through the store; the result is ignored.
 */
package ru.obvolix.board

internal suspend fun sendReservationAction(store: BoardStore, reservation: Reservation, status: String) {
    store.transition(reservation, status)
}
