/*
 * Renders one row of a booking popup with two buttons. The first shows the guest's name, planned
 * start and party size, and the second closes the popup. Both ask the store to close the popup for
 * this booking. The first then also changes state owned by the caller: it clears the chosen action
 * and selects the booking by writing its id.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое карточки брони: нажатие на строку брони закрывает попап и выбирает бронь
 * (сбрасывая выбранное действие), вторая кнопка только закрывает попап.
 */
@Composable
fun ColumnScope.BookingCardContent(
    store: BoardStore,
    booking: Reservation,
    reservationId: MutableState<String?>,
    reservationAction: MutableState<TableAction?>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click lambda is remembered and is rebuilt only when store, booking or reservationId
        // changes.
        TextButton(
            onClick = remember(store, booking, reservationId) {
                {
                    store.closeBookingPopup(booking.id)
                    // The previously chosen action is reset so it does not carry over to the newly
                    // selected booking.
                    reservationAction.value = null
                    reservationId.value = booking.id
                }
            },
        ) {
            // The label joins name, start time as formatted by time() and party size with " · "
            // separators.
            Text("${booking.name} · ${time(store, booking.plannedStart)} · ${booking.partySize} гостей")
        }
        TextButton(
            onClick = remember(store, booking) {
                { store.closeBookingPopup(booking.id) }
            },
        ) {
            Text("Закрыть")
        }
    }
}
