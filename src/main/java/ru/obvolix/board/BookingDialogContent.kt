/*
 * Renders the booking dialog's action row: a plain save button and, only when offerSeatNow is
 * true, a seat-now button. Both call one save lambda that passes every form state, the draft and
 * the seatNow flag to bookingDialogSubmit. Each button is enabled only while usable is true, the
 * store is not busy and store.canMutate is true.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BookingDialogContent(
    usable: Boolean,
    store: BoardStore,
    offerSeatNow: Boolean,
    chosenStart: Instant,
    zone: MutableState<String>,
    tableIds: MutableState<Set<String>>,
    partySize: Int,
    duration: Int,
    comment: MutableState<String>,
    occasion: MutableState<String>,
    phone: MutableState<String>,
    original: Reservation?,
    first: MutableState<String>,
    last: MutableState<String>,
    draft: BookingDraft,
    scope: CoroutineScope,
    onClose: () -> Unit,
    guestId: String?,
) {
    // The lambda captures all the dialog's arguments, so each button supplies only seatNow: true
    // from the seat-now button, false from the plain save.
    val save = { seatNow: Boolean ->
        bookingDialogSubmit(
            chosenStart,
            partySize,
            duration,
            draft,
            original,
            scope,
            zone,
            tableIds,
            comment,
            occasion,
            phone,
            first,
            last,
            store,
            onClose,
            seatNow,
            guestId,
        )
    }
    val busy = store.busy

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The seat-now button appears only when offerSeatNow is true; otherwise only the plain save
        // is offered.
        if (offerSeatNow) {
            // This uses the same enabled rule as the save button, so the two buttons are enabled
            // and disabled together.
            TextButton(onClick = { save(true) }, enabled = usable && !busy && store.canMutate) { BookingDialogSeatLabel() }
        }
        // When original is null this is a new booking and the label reads "Забронировать";
        // otherwise it reads "Сохранить".
        Button(onClick = { save(false) }, enabled = usable && !busy && store.canMutate) { BookingDialogSaveLabel(original) }
    }
}
