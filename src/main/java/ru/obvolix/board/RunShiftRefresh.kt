/*
 * Refreshes at once, then every 35 s, or every 12 s while offline.
 */
package ru.obvolix.board

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

suspend fun runShiftRefresh(store: BoardStore) = coroutineScope {
    if (store.shift == null) {
        return@coroutineScope
    }

    store.refresh()
    while (true) {
        delay(if (store.offline) 12_000 else 35_000)
        // The shift is re-checked after each delay, so a closed shift skips the next refresh.
        if (store.shift == null) break
        store.refresh()
    }
}
