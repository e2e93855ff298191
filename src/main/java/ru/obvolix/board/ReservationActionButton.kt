/*
 * Renders the save button for the guest editor, which launches the guest save for a reservation in
 * the caller's coroutine scope.
 */
package ru.obvolix.board

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

@Composable
internal fun ReservationActionButton(
    scope: kotlinx.coroutines.CoroutineScope,
    store: BoardStore,
    reservation: Reservation,
    guestFirst: MutableState<String>,
    guestLast: MutableState<String>,
    comment: MutableState<String>,
    editGuest: MutableState<Boolean>
) {
    // The button is disabled whenever store.busy is true.
    Button(
        onClick = {
            scope.launch {
                // The first call receives the shared field states, and the trailing () invokes
                // what it returns, inside the launched coroutine rather than during composition.
                ReservationGuestSave(store, reservation, guestFirst, guestLast, comment, editGuest)()
            }
        },
        enabled = !store.busy,
        content = {
            androidx.compose.material3.Text("Сохранить")
        }
    )
}
