/*
 * Renders the confirm-cancel button, which runs cancelReservation in the supplied scope with the
 * shared reason and editor states.
 */
package ru.obvolix.board

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

@Composable
internal fun ReservationCancelButton(
    scope: kotlinx.coroutines.CoroutineScope,
    store: BoardStore,
    reservation: Reservation,
    cancelReason: MutableState<String>,
    editCancel: MutableState<Boolean>,
    onClose: () -> Unit
) {
    // Enabled only when the reason contains non-whitespace text and the store is not busy, so a
    // blank reason cannot be submitted.
    Button(
        onClick = {
            scope.launch {
                cancelReservation(store, reservation, cancelReason, editCancel, onClose)
            }
        },
        enabled = cancelReason.value.isNotBlank() && !store.busy,
        content = {
            androidx.compose.material3.Text("Подтвердить отмену")
        }
    )
}
