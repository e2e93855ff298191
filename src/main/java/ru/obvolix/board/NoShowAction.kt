package ru.obvolix.board

/** Не пришёл: статус no_show. */
suspend fun noShowAction(store: BoardStore, reservation: Reservation) {
    // The status is written with an underscore, "no_show", and must match exactly.
    store.transition(reservation, "no_show")
}
