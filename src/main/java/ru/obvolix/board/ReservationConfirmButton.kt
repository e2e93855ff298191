/*
 * Draws the button that confirms reseating a reservation. A click launches a coroutine in the
 * given scope, which calls ReservationDialogReseat with the selected tables, the optional swap
 * partner and the dialog-open state. The button label comes from ReservationDialogSwapLabel.
 */
package ru.obvolix.board

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReservationConfirmButton(
    private val selected: List<ZonedTable>,
    private val store: BoardStore,
    private val scope: CoroutineScope,
    private val row: Reservation,
    private val swap: Reservation?,
    private val move: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Button(
            onClick = remember(scope, store, row, selected, swap, move) {
                {
                    scope.launch {
                        ReservationDialogReseat(
                            store = store,
                            row = row,
                            picks = selected,
                            swapWith = swap,
                            open = move,
                        )
                    }
                    // Ends the lambda with Unit so it returns Unit, not the Job from launch.
                    Unit
                }
            },
            enabled = selected.isNotEmpty() &&
                selected.all { it.second.allowed } &&
                (selected.size == 1 || selected.all { it.second.swap == null }) &&
                !store.busy &&
                store.canMutate,
            content = { ReservationDialogSwapLabel(swap) },
        )
    }
}
