package ru.obvolix.board

import kotlinx.coroutines.CoroutineScope

/** Карта зала через store.optional; если результата нет — берём дефолт. */
class FloorOrDefaultLoader(private val store: BoardStore, private val current: Shift) {
    /**
     * When store.optional yields null, an empty StFloor() is returned so callers always get a
     * floor.
     */
    suspend operator fun invoke(scope: CoroutineScope): StFloor =
        store.optional { FloorLoader(store, current).invoke() } ?: StFloor()
}
