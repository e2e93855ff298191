/*
 * Updates store.now about once a second while a shift is open, and dismisses the call once its
 * expiry passes.
 */
package ru.obvolix.board

import java.time.Instant

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

suspend fun runShiftClock(store: BoardStore) = coroutineScope {
    while (store.shift != null) {
        store.now = Instant.now()

        val expiresAt = store.callExpiresAt
        if (expiresAt != null && store.now >= expiresAt) store.dismissCall()
        delay(1_000)
    }
}
