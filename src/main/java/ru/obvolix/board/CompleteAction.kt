package ru.obvolix.board

/** Завершить посещение: бронь получает статус completed. */
suspend fun completeAction(store: BoardStore, reservation: Reservation) {
    // The status string "completed" must match exactly what BoardStore.transition compares
    // against.
    store.transition(reservation, "completed")
}
