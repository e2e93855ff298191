package ru.obvolix.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun bookingDialogLambda1(state: MutableState<String>): String = state.value

internal fun bookingDialogLambda4(state: MutableState<Set<String>>): Set<String> = state.value

private fun bookingDialogLambda7(state: MutableState<String>): String = state.value

private fun bookingDialogLambda10(state: MutableState<String>): String = state.value

private fun bookingDialogLambda13(state: MutableState<String>): String = state.value

private fun bookingDialogLambda16(state: MutableState<String>): String = state.value

private fun bookingDialogLambda19(state: MutableState<String>): String = state.value

private fun bookingDialogLambda22(state: MutableState<String>): String = state.value

private fun bookingDialogLambda25(state: MutableState<String>): String = state.value

private fun bookingDialogLambda28(state: MutableState<String>): String = state.value

private fun bookingDialogLambda31(state: MutableState<String>): String = state.value

private fun bookingDialogLambda34(state: MutableState<String>): String = state.value

private fun bookingDialogLambda37(state: MutableState<Guest>): Guest = state.value

private fun bookingDialogLambda40(state: MutableState<List<Guest>>): List<Guest> = state.value

private fun bookingDialogLambda43(state: MutableState<Boolean>): Boolean = state.value

private fun bookingDialogLambda44(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun bookingDialogLambda46(state: MutableState<Boolean>): Boolean = state.value

internal fun bookingDialogLambda47(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

internal fun bookingDialogSubmit(
    instant: Instant?,
    guests: Int,
    tableId: Int,
    draft: BookingDraft,
    reservation: Reservation?,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    tagsState: MutableState<Set<String>>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    commentState: MutableState<String>,
    tableNoteState: MutableState<String>,
    staffNoteState: MutableState<String>,
    store: BoardStore,
    onClose: () -> Unit,
    seatNow: Boolean,
) {
    // Without a chosen start time nothing is saved and the dialog stays open; the caller gets no
    // signal.
    val currentInstant = instant ?: return
    val input = BookingInput(
        guestName = bookingDialogLambda1(nameState),
        guestTags = bookingDialogLambda4(tagsState).toList(),
        guests = guests,
        startsAt = currentInstant.toString(),
        tableId = tableId,
        phone = bookingDialogLambda28(phoneState),
        email = bookingDialogLambda31(emailState),
        // A blank comment on an existing reservation is sent as null
        comment = bookingDialogLambda25(commentState).trim().takeIf { it.isNotBlank() || reservation == null },
        tableNote = bookingDialogLambda19(tableNoteState).trim().takeIf { it.isNotEmpty() },
        staffNote = bookingDialogLambda22(staffNoteState).trim().takeIf { it.isNotEmpty() },
        source = when {
            // A draft started from a call is always tagged "phone", even when editing an existing
            // reservation, overriding its stored source.
            draft.fromCall -> "phone"
            reservation == null -> "staff"
            else -> reservation.source ?: "staff"
        },
        expectedVersion = reservation?.version,
    )
    // The dialog closes only after a successful save; on failure it stays open with the entered
    // values intact.
    scope.launch {
        val ok = store.save(reservation, input, seatNow)
        if (ok) {
            onClose()
        }
    }
}

@Composable
fun TableDialog(
    table: FloorTable,
    store: BoardStore,
    rows: List<Reservation>,
    requests: List<StItem>,
    onClose: () -> Unit,
    onOpen: (Reservation) -> Unit,
    onCreate: (seatNow: Boolean) -> Unit,
    onItem: (StItem) -> Unit,
) {
    val _dialog_content_1 = @Composable {
        Column(
            Modifier
                .heightIn(max = 390.dp)
                .verticalScroll(rememberScrollState()),
            Arrangement.spacedBy(7.dp)
        ) {
            // The request list below still shows when there are no reservations.
            if (rows.isEmpty()) {
                Text("Нет броней на этот день")
            }
            // Sorts by the startsAt string; this matches time order only while all values share
            // one ISO-8601 format and offset, as Instant.toString produces.
            rows.sortedBy { it.startsAt }.forEach { reservation ->
                ReservationRow(store, reservation) { onOpen(reservation) }
            }
            requests.forEach { item ->
                TextButton(onClick = { onItem(item) }) {
                    TableDialogRequestLabel(item)
                }
            }
            if (store.canMutate) {
                // Seating immediately is offered only for the live day; a historical board can
                // still create a booking when mutation is allowed.
                if (!store.historical) {
                    TextButton(onClick = { onCreate(true) }) {
                        ComposableSingletonsBoardDialogs.lambda7()
                    }
                }
                TextButton(onClick = { onCreate(false) }) {
                    ComposableSingletonsBoardDialogs.lambda8()
                }
            }
        }
    }
    val _dialog_confirm_button_1 = @Composable {
        TextButton(onClick = onClose) {
            ComposableSingletonsBoardDialogs.lambda6()
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = _dialog_confirm_button_1,
        title = { Text("Стол ${table.label} · ${table.capacity} мест") },
        text = _dialog_content_1,
    )
}
