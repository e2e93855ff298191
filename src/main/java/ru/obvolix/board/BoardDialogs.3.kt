package ru.obvolix.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.launch

// Карточка брони: правка гостя, QR для звонка, отмена, пересадка и действия по статусу.
@Composable
fun ReservationDialog(
    store: BoardStore,
    row: Reservation,
    action: TableAction?,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onCarry: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every piece of dialog state is keyed on row.id, so opening the card for a different
    // reservation resets cancel, reseat, QR and guest-edit modes instead of carrying them over.
    var cancelling by remember(row.id) { mutableStateOf(false) }
    var reason by remember(row.id) { mutableStateOf("") }
    // The dialog can open straight into reseat mode or the call QR when the caller passes a
    // TableAction; the QR opens only if the guest has a non-blank phone.
    var moving by remember(row.id) { mutableStateOf(action == TableAction.Reseat) }
    var targets by remember(row.id) { mutableStateOf(setOf<String>()) }
    var showQr by remember(row.id) { mutableStateOf(action == TableAction.Call && !row.guestPhone.isNullOrBlank()) }
    var editingGuest by remember(row.id) { mutableStateOf(false) }
    // The sub-dialogs are checked in a fixed order (guest edit, QR, cancel, reseat) and each
    // returns early, so exactly one AlertDialog is shown; guest edit wins if several flags are
    // set.
    if (editingGuest) {
        // These fields are remembered without a key, so they are seeded from the row only when the
        // edit dialog enters composition and start again from the row each time it is reopened.
        var firstName by remember { mutableStateOf(row.guestName.orEmpty()) }
        var lastName by remember { mutableStateOf(row.guestLastName.orEmpty()) }
        var note by remember { mutableStateOf(row.guestNote.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingGuest = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { if (store.updateGuest(row, firstName, lastName, note)) editingGuest = false }
                }, enabled = !store.busy) { Text("x") }
            },
            dismissButton = { TextButton(onClick = { editingGuest = false }) { Text("x", modifier = Modifier.boardA11y("Закрыть диалог")) } },
            title = { Text("x") },
            text = {
                Column {
                    BoardField(firstName, { firstName = it }, "Имя")
                    BoardField(lastName, { lastName = it }, "Фамилия")
                    BoardField(note, { note = it }, "Заметка")
                    store.error?.let { Text(it) }
                }
            },
        )
        // Returning here keeps the main card out of composition while the guest is being edited.
        return
    }
    if (showQr) {
        CallQr(row.guestPhone.orEmpty()) { showQr = false }
        return
    }
    if (cancelling) {
        AlertDialog(
            onDismissRequest = { if (!store.busy) cancelling = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The cancel dialog and the card close only when the store reports
                        // success; on failure the dialog stays open and store.error shows the
                        // message.
                        if (store.cancelReservation(row, reason)) {
                            cancelling = false
                            onClose()
                        }
                    }
                }, enabled = !store.busy) { Text("x") }
            },
            dismissButton = { TextButton(onClick = { cancelling = false }) { Text("x", modifier = Modifier.boardA11y("Закрыть диалог")) } },
            title = { Text("x") },
            text = { Column {
                BoardField(reason, { reason = it }, "Причина отмены")
                store.error?.let { Text(it) }
            } },
        )
        return
    }
    if (moving) {
        // Tables the reservation already holds, and decor tables, are never offered as targets.
        val occupied = row.tableIds.orEmpty()
        val candidates = store.snapshot.plan.tables
            .filter { !it.decor && it.id !in occupied }
            .map { it to reseatFit(row, it, store.snapshot.reservations, store.snapshot.config.bufferMin) }
        val selected = candidates.filter { it.first.id in targets }
        // A swap is proposed only when exactly one table is selected; with two or more selected,
        // swap is null and the title and reseat call treat it as a plain move.
        val swap = selected.singleOrNull()?.second?.swap
        AlertDialog(
            onDismissRequest = { if (!store.busy) moving = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { if (store.reseat(row, selected.map { it.first.id }, swap)) moving = false }
                }, enabled = !store.busy && selected.isNotEmpty()) { Text("x") }
            },
            dismissButton = { TextButton(onClick = { moving = false; targets = emptySet() }) { Text("x", modifier = Modifier.boardA11y("Закрыть диалог")) } },
            title = { Text(if (swap == null) "Пересадить гостей" else "Поменять брони местами?") },
            text = {
                LazyColumn(Modifier.heightIn(max = 365.dp)) {
                    store.error?.let { item { Text(it) } }
                    // Keying items by table id keeps each row's state tied to its table when the
                    // candidate list changes.
                    items(candidates.size, key = { candidates[it].first.id }) { index ->
                        val (table, fit) = candidates[index]
                        // A row is clickable only when its fit is enabled, it offers a swap, and
                        // fewer than two tables are chosen; clicking only adds to targets, so a
                        // selection is cleared by dismissing, which empties targets.
                        Text(table.label, modifier = Modifier.fillMaxWidth().clickable(fit.enabled && fit.swap != null && targets.size < 2) { targets = targets + table.id }.padding(vertical = 8.dp), color = if (fit.enabled && (fit.swap == null || targets.size < 2)) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
                        if (table.id in targets) Text("x", color = MaterialTheme.colorScheme.primary)
                    }
                }
            },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("x", modifier = Modifier.boardA11y("Закрыть карточку брони"))
            }
        },
        title = { Text(row.name) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Header line, for example "statusTitle · 19:00–21:00 · 4 гостей", with times
                // formatted through the store.
                Text("${row.statusTitle} · ${time(store, row.plannedStart)}–${time(store, row.plannedEnd)} · ${row.partySize} гостей")
                // createdAt is parsed as an ISO instant; a missing or unparsable value hides the
                // line instead of throwing.
                row.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Text("Создана · ${time(store, it)}") }
                row.comment?.takeIf(String::isNotBlank)?.let { Text(it) }
                row.occasion?.takeIf(String::isNotBlank)?.let { Text("Повод · $it") }
                row.cancelReason?.let { Text(it) }
                row.guestNote?.let { Text(it) }
                row.guestTags.orEmpty().takeIf(List<String>::isNotEmpty)?.let { Text(it.joinToString(" · ")) }
                if (!row.guestPhone.isNullOrBlank()) TextButton(onClick = { showQr = true }) { Text("x", modifier = Modifier.boardA11y("Показать QR-код клиента")) }
                // Guest editing needs a guest id and is disabled offline, unlike the other
                // actions, which are gated on canMutate and busy.
                if (row.guestId.isNotBlank()) TextButton(onClick = { editingGuest = true }, enabled = !store.offline) { Text("x", modifier = Modifier.boardA11y("Редактировать гостя")) }
                // Status actions, edit, carry and reseat appear only when the store allows
                // mutation.
                if (store.canMutate) {
                    // Отмена сначала спрашивает причину, остальные действия уходят сразу.
                    row.actions.forEach { (action, label) ->
                        Button(onClick = {
                            if (action == "cancelled") cancelling = true
                            else scope.launch { sendReservationAction(store, row, action) }
                        }, enabled = !store.busy) {
                            Text(label, modifier = Modifier.boardA11y("x"))
                        }
                    }
                    // Edit, carry-to-another-date and reseat are offered only for active
                    // reservations.
                    if (row.active) {
                        TextButton(onClick = onEdit, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Перенести или изменить бронь")) }
                        TextButton(onClick = onCarry, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Повторить ту же бронь на другую дату")) }
                        TextButton(onClick = { moving = true }, enabled = !store.busy) { Text("x") }
                    }
                    // The extra seated pair appears only for the literal status "seated".
                    if (row.status == "seated") {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = { scope.launch { sendSeatedAction(store, row) } }, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Гость сейчас за столом; развернуть бронь")) }
                            TextButton(onClick = { scope.launch { sendSeatedAltAction(store, row) } }, enabled = !store.busy) { Text("x") }
                        }
                    }
                }
                // The shared store error is shown at the bottom of the card so a failed action
                // stays visible after the button re-enables.
                store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
