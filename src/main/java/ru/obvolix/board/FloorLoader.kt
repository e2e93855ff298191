/*
 * Fetches the current venue's floor map; FloorOrDefaultLoader wraps it and substitutes StFloor()
 * when store.optional yields null.
 */
package ru.obvolix.board

/** Загрузка карты зала. */
class FloorLoader(private val store: BoardStore, private val current: Shift) {
    suspend operator fun invoke(): StFloor = store.api.stFloor(current.venueId)
}
