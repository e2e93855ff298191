/*
 * Asks the store to extend the reservation, passing 60 as the amount.
 */
package ru.obvolix.board

internal suspend fun extendReservation60(store: BoardStore, reservation: Reservation) {
    store.extend(reservation, 60)
}
