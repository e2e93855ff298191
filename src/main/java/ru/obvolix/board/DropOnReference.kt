package ru.obvolix.board

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Ссылка на dropOn: сбрасывает бронь на стол. */
fun dropOnReference(
    store: BoardStore,
    current: Snapshot,
    scope: CoroutineScope,
    carriedId: MutableState<String?>,
    drop: MutableState<Pair<Reservation, FloorTable>?>,
): (Reservation, FloorTable) -> Unit = { reservation, table ->
    store.dropOn(current, scope, carriedId, drop, reservation, table)
}
