/*
 * Fetches the venue's online requests; InboxOrEmptyLoader wraps this and falls back to an empty
 * list when store.optional yields null.
 */
package ru.obvolix.board

/** Загрузка запросов-онлайн. */
class InboxLoader(private val store: BoardStore, private val current: Shift) {
    suspend operator fun invoke(): List<Reservation> = store.api.inbox(current.venueId)
}
