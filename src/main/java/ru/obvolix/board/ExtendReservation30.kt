/*
 * Asks the store to extend the reservation, passing 30 as the amount.
 */
package ru.obvolix.board

internal suspend fun extendReservation30(store: BoardStore, reservation: Reservation) {
    store.extend(reservation, 30)
}
