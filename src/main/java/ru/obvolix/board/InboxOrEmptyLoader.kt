package ru.obvolix.board

import kotlinx.coroutines.CoroutineScope

/** Запросы-онлайн через store.optional; если результата нет — пустой список. */
class InboxOrEmptyLoader(private val store: BoardStore, private val current: Shift) {
    /**
     * When store.optional yields null, an empty list is returned instead, so callers never see
     * null.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Reservation> =
        store.optional { InboxLoader(store, current).invoke() } ?: emptyList()
}
