package ru.obvolix.board

/** Продлить забронированное время на 30. */
suspend fun extendAction(store: BoardStore, reservation: Reservation) {
    // Every press extends by the same fixed 30, in BoardStore.extend's unit.
    store.extend(reservation, 30)
}
