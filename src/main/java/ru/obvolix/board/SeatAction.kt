package ru.obvolix.board

/** Посадить гостя: статус seated. */
suspend fun seatAction(store: BoardStore, reservation: Reservation) {
    // The status string must match the value BoardStore.transition expects for seating.
    store.transition(reservation, "seated")
}
