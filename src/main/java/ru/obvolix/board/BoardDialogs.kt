/*
 * Compose dialogs for a seating board: a booking form, a table card, a reservation card with its
 * sub-dialogs, a section panel, a wait-list form, and the rows and fields they share. Each dialog
 * keeps its inputs in remembered state keyed by the draft, row, section or entry it shows, so
 * opening a different one starts fresh. Nested choices such as the table picker, the guest editor,
 * the QR code, cancelling, reseating or seating a wait entry replace the parent dialog by drawing
 * their own AlertDialog and returning early. Writes go through BoardStore calls launched on a
 * coroutine scope remembered by the dialog, and BoardStore's busy, error, now and snapshot values
 * drive what is enabled and shown.
 */
package ru.obvolix.board

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

/**
 * Form for creating or editing a booking; every field reads from draft.original when it exists,
 * otherwise from the draft or the store. The confirm slot is filled by BookingDialogContent, which
 * receives the derived values (canSave, nowMoment, start, counts, guestId) together with the state
 * holders, so later edits stay visible to it.
 */
@Composable
internal fun BookingDialog(store: BoardStore, draft: BookingDraft, onClose: () -> Unit) {
    val original = draft.original
    val scope = rememberCoroutineScope()
    val zones = store.snapshot.plan.zones
    // Falls back to the first zone's id, then to an empty string; an empty zone disables the table
    // button and keeps canSave false.
    val zoneId = remember(draft) { mutableStateOf(draft.zoneId ?: zones.firstOrNull()?.id.orEmpty()) }
    val tableIds = remember(draft) { mutableStateOf(draft.tableIds.toSet()) }
    // A new booking starts with one guest; the count is stored as text because it is edited in a
    // text field.
    val guestCount = remember(draft) { mutableStateOf((original?.partySize ?: 1).toString()) }
    // Duration comes from the booking being edited, otherwise from the configured turn time.
    val duration = remember(draft) { mutableStateOf((original?.durationMin ?: store.snapshot.config.turnTimeMin).toString()) }
    // Start falls back in order: the booking's planned start, the draft's start, the clock
    // position, then the start of store.day when another shift is shown, and otherwise the current
    // moment.
    val startInitial = original?.plannedStart ?: draft.startAt ?: store.clockPosition ?: if (store.otherShift) store.venueTime.start(store.day) else store.now
    // Converted to the venue's zone, so the date field shows the venue's local date rather than
    // the device's.
    val zonedStart = startInitial.atZone(store.venueTime.zone)
    val date = remember(draft) { mutableStateOf(zonedStart.toLocalDate().toString()) }
    val time = remember(draft) { mutableStateOf(time(store, startInitial)) }
    val firstName = remember(draft) { mutableStateOf(original?.guestName.orEmpty()) }
    val lastName = remember(draft) { mutableStateOf(original?.guestLastName.orEmpty()) }
    val phone = remember(draft) { mutableStateOf(original?.guestPhone ?: draft.phone) }
    val comment = remember(draft) { mutableStateOf(original?.comment.orEmpty()) }
    val occasion = remember(draft) { mutableStateOf(original?.occasion.orEmpty()) }
    // The query is seeded with the draft's phone, so a draft carrying a phone of three or more
    // characters starts a search at once.
    val guestQuery = remember(draft) { mutableStateOf(draft.phone) }
    // No guest is preselected, even when editing; an existing booking's name and phone appear only
    // in the manual fields.
    val selectedGuest = remember(draft) { mutableStateOf<Guest?>(null) }
    val guestResults = remember(draft) { mutableStateOf<List<Guest>>(emptyList()) }
    val guestError = remember(draft) { mutableStateOf(false) }
    val tablePicker = remember(draft) { mutableStateOf(false) }
    // Guest search starts after a short pause once the query has at least 3 characters.
    LaunchedEffect(guestQuery.value, selectedGuest.value) {
        // Results and the error flag are cleared on every key change, so results for an older
        // query are never shown under a newer one.
        guestResults.value = emptyList()
        guestError.value = false
        // No search while a guest is picked or the trimmed query is shorter than 3 characters; "
        // ab " trims to "ab" and is skipped.
        if (selectedGuest.value != null || guestQuery.value.trim().length < 3) return@LaunchedEffect
        // Each key change cancels the running effect, so this pause acts as a debounce: a
        // keystroke within 250 ms restarts the wait and only the last query is sent.
        delay(250)
        try {
            guestResults.value = store.findGuests(guestQuery.value.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            guestError.value = true
        }
    }

    // Parses the date as ISO yyyy-MM-dd and the time as two-digit HH:mm in the venue zone; any
    // parse failure gives null, e.g. "9:30" fails because HH needs two digits.
    val bookingStart = runCatching {
        LocalDateTime.of(LocalDate.parse(date.value), LocalTime.parse(time.value, DateTimeFormatter.ofPattern("HH:mm"))).atZone(store.venueTime.zone).toInstant()
    }.getOrNull()

    // True only for a new booking in the current shift whose start lies within 30 minutes (1800 s)
    // of now in either direction; now 19:00 and start 19:25 gives 1500 s, so true, while 19:40
    // gives 2400 s, so false.
    val nowMoment = original == null && !store.otherShift && bookingStart != null &&
        Duration.between(store.now, bookingStart).abs().seconds <= 1_800
    // Empty or non-numeric text becomes 0, which keeps canSave false.
    val guestsNumber = guestCount.value.toIntOrNull() ?: 0
    val minutes = duration.value.toIntOrNull() ?: 0
    // Saving needs at least one table, a zone, a positive guest count, a positive duration and a
    // start that parses.
    val canSave = tableIds.value.isNotEmpty() && zoneId.value.isNotBlank() && guestsNumber > 0 && minutes > 0 && bookingStart != null
    // The table picker replaces the booking dialog; the early return keeps only one AlertDialog on
    // screen.
    if (tablePicker.value) {
        // Only tables of the chosen zone are offered; with none, the picker body stays empty.
        val zone = store.snapshot.plan.tables.filter { it.zoneId == zoneId.value }
        AlertDialog(
            onDismissRequest = { tablePicker.value = false },
            confirmButton = { TextButton({ tablePicker.value = false }) { Text("Готово") } },
            title = { Text("Столы") },
            text = {
                if (zone.isNotEmpty()) {
                    // The toggle reads the selection captured during this composition; each change
                    // recomposes, so the next tap sees the updated set.
                    val selection = tableIds.value
                    // Floor gets the parsed start, or the current moment when the date or time
                    // text does not parse.
                    Floor(
                        zone,
                        store.snapshot.reservations,
                        bookingStart ?: store.now,
                        emptyList(),
                        Modifier.heightIn(min = 260.dp).size(width = 340.dp, height = 300.dp),
                        { table -> tableIds.value = if (table.id in selection) selection - table.id else selection + table.id },
                        selectedIds = tableIds.value,
                    )
                }
            },
        )
        return
    }

    // Dismissing by tapping outside is ignored while the store is busy, so an in-flight save is
    // not abandoned.
    AlertDialog(
        onDismissRequest = { if (!store.busy) onClose() },
        confirmButton = {
            BookingDialogContent(canSave, store, nowMoment, bookingStart ?: store.now, zoneId, tableIds, guestsNumber, minutes,
                comment, occasion, phone, original, firstName, lastName, draft, scope, onClose, selectedGuest.value?.guestId)
        },
        title = { Text(if (original == null) if (draft.quickSeat) "Посадить гостей" else "Новая бронь" else "Изменить бронь") },
        dismissButton = { TextButton(onClose, enabled = !store.busy) { Text("Отмена") } },
        text = {
            Column(
                Modifier.heightIn(max = 475.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Switching to another zone clears the chosen tables, because their ids belong
                    // to the old zone; tapping the current zone keeps them.
                    zones.forEach { FilterChip(zoneId.value == it.id, {
                        if (zoneId.value != it.id) {
                            zoneId.value = it.id
                            tableIds.value = emptySet()
                        }
                    }, label = { Text(it.name) }) }
                }
                // The button label shows only how many tables are chosen.
                TextButton({ tablePicker.value = true }, enabled = zoneId.value.isNotBlank()) { BookingDialogTableIdsContent(tableIds) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BoardField(date.value, {
                        // Caps input at ten characters, the length of an ISO date; the time field
                        // below is capped at five, the length of HH:mm.
                        date.value = it.take(10)
                    }, "Дата ГГГГ-ММ-ДД", Modifier.weight(1f))
                    BoardField(time.value, {
                        time.value = it.take(5)
                    }, "Время", Modifier.weight(1f))
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    TextButton({
                        // Sets both fields from the current moment in the venue zone, so a booking
                        // made just after midnight gets the new date.
                        val zonedNow = store.now.atZone(store.venueTime.zone)
                        date.value = zonedNow.toLocalDate().toString()
                        time.value = time(store, store.now)
                    }) { Text("Сейчас") }
                    // Quick starts 15, 30 and 60 minutes from now; the date is rewritten too, so
                    // 23:50 plus 15 becomes 00:05 on the next day.
                    listOf(15L, 30L, 60L).forEach { supported ->
                        TextButton({
                            val shifted = store.now.plusSeconds(supported * 60).atZone(store.venueTime.zone)
                            date.value = shifted.toLocalDate().toString()
                            time.value = shifted.format(DateTimeFormatter.ofPattern("HH:mm"))
                        }) { Text("+$supported") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BoardField(guestCount.value, {
                        // Digits only and at most three of them, so the count stays within 0..999;
                        // pasted "12a" becomes "12".
                        guestCount.value = it.filter(Char::isDigit).take(3)
                    }, "Гостей", Modifier.weight(1f), true)
                    BoardField(duration.value, {
                        duration.value = it.filter(Char::isDigit).take(3)
                    }, "Минут", Modifier.weight(1f), true)
                }
                // With a guest picked, that guest's label, masked phone and note are shown instead
                // of the search and manual fields.
                selectedGuest.value?.let {
                    Text("${it.label} · ${it.phoneMasked}")
                    it.note?.let { note -> Text(note) }
                    // Clears the pick and every guest field; the cleared query then restarts the
                    // effect, which skips the search because the query is empty.
                    TextButton({
                        selectedGuest.value = null
                        guestQuery.value = ""
                        phone.value = ""
                        firstName.value = ""
                        lastName.value = ""
                    }) { Text("Другой гость") }
                } ?: run {
                    BoardField(guestQuery.value, { guestQuery.value = it }, "Поиск по имени или телефону")
                    if (guestError.value) Text("Поиск не ответил", color = MaterialTheme.colorScheme.error)
                    guestResults.value.forEach {
                        TextButton({
                            selectedGuest.value = it
                            // A picked guest is saved by id, so the masked number is not sent as
                            // the phone; the server keeps the guest's own.
                            phone.value = ""
                            // The label "Гость" yields empty names; any other label splits at its
                            // first space, so "X Y Z" gives first name "X" and last name "Y Z".
                            val parts = it.label.takeUnless { label -> label == "Гость" }.orEmpty().split(" ", limit = 2)
                            firstName.value = parts.firstOrNull().orEmpty()
                            lastName.value = parts.getOrNull(1).orEmpty()
                        }) { Text("Вернуть гостя ${it.label}") }
                    }
                    // Manual name and phone fields, used when no existing guest is picked.
                    BoardField(firstName.value, {
                        firstName.value = it
                    }, "Имя")
                    BoardField(lastName.value, {
                        lastName.value = it
                    }, "Фамилия")
                    BoardField(phone.value, {
                        phone.value = it
                    }, "Телефон")
                }
                BoardField(occasion.value, {
                    occasion.value = it
                }, "Повод")
                BoardField(comment.value, {
                    comment.value = it
                }, "Пожелания к брони")
            }
        },
    )
}

/**
 * Plain state readers; bookingDialogSubmit reads the zone, tables, comment, occasion, phone and
 * names through them.
 */
private fun bookingDialogZone(state: MutableState<String>): String = state.value

internal fun bookingDialogTableIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun bookingDialogLambda7(state: MutableState<String>): String = state.value

private fun bookingDialogLambda10(state: MutableState<String>): String = state.value

private fun bookingDialogLambda13(state: MutableState<String>): String = state.value

private fun bookingDialogLambda16(state: MutableState<String>): String = state.value

private fun bookingDialogOccasion(state: MutableState<String>): String = state.value

private fun bookingDialogLambda22(state: MutableState<String>): String = state.value

private fun bookingDialogComment(state: MutableState<String>): String = state.value

private fun bookingDialogPhone(state: MutableState<String>): String = state.value

private fun bookingDialogFirstName(state: MutableState<String>): String = state.value

private fun bookingDialogLastName(state: MutableState<String>): String = state.value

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

/**
 * Builds a BookingInput from the current form values and saves it on the given scope, with seatNow
 * passed through to the store.
 */
internal fun bookingDialogSubmit(
    instant: Instant?,
    guests: Int,
    duration: Int,
    draft: BookingDraft,
    reservation: Reservation?,
    scope: CoroutineScope,
    zoneState: MutableState<String>,
    tableIdsState: MutableState<Set<String>>,
    commentState: MutableState<String>,
    occasionState: MutableState<String>,
    phoneState: MutableState<String>,
    firstNameState: MutableState<String>,
    lastNameState: MutableState<String>,
    store: BoardStore,
    onClose: () -> Unit,
    seatNow: Boolean,
    guestId: String?,
) {
    // Without a parsed start nothing is sent.
    val currentInstant = instant ?: return
    // Phone and names are trimmed and become null when blank, while comment and occasion are sent
    // as trimmed strings even when empty.
    val input = BookingInput(
        zoneId = bookingDialogZone(zoneState),
        tableIds = bookingDialogTableIds(tableIdsState).toList(),
        partySize = guests,
        start = currentInstant.toString(),
        durationMin = duration,
        phone = bookingDialogPhone(phoneState).trim().ifBlank { null },
        firstName = bookingDialogFirstName(firstNameState).trim().ifBlank { null },
        lastName = bookingDialogLastName(lastNameState).trim().ifBlank { null },
        guestId = guestId,
        comment = bookingDialogComment(commentState).trim(),
        occasion = bookingDialogOccasion(occasionState).trim(),
        source = when {
            // A draft from a call is marked "phone" even when editing; a new booking is "staff",
            // and an edit keeps the booking's own source or falls back to "staff".
            draft.fromCall -> "phone"
            reservation == null -> "staff"
            else -> reservation.source ?: "staff"
        },
        expectedVersion = reservation?.version,
    )
    // The scope comes from rememberCoroutineScope, so the save is cancelled if the dialog leaves
    // composition first.
    scope.launch {
        val ok = store.save(reservation, input, seatNow)
        // The dialog closes only when save reports success; otherwise it stays open so store.error
        // can be shown in it.
        if (ok) {
            onClose()
        }
    }
}

/**
 * Card for one table: its reservations for the day in start order, its requests as buttons, and
 * create buttons when the store allows changes.
 */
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
    val content = @Composable {
        Column(
            Modifier
                .heightIn(max = 390.dp)
                .verticalScroll(rememberScrollState()),
            Arrangement.spacedBy(7.dp)
        ) {
            // The empty message reflects only reservations; requests are still listed under it.
            if (rows.isEmpty()) {
                Text("Нет броней на этот день")
            }
            rows.sortedBy { it.start }.forEach { reservation ->
                ReservationRow(store, reservation) { onOpen(reservation) }
            }
            requests.forEach { item ->
                TextButton(onClick = { onItem(item) }) {
                    TableDialogRequestLabel(item)
                }
            }
            // Create buttons need canMutate; "seat now" is also hidden on a historical day, while
            // booking ahead stays available, and onCreate is told which one was chosen.
            if (store.canMutate) {
                if (!store.historical) {
                    TextButton(onClick = { onCreate(true) }) {
                        TableDialogLabels.seatNow()
                    }
                }
                TextButton(onClick = { onCreate(false) }) {
                    TableDialogLabels.book()
                }
            }
        }
    }
    val closeButton = @Composable {
        TextButton(onClick = onClose) {
            TableDialogLabels.close()
        }
    }

    // Tapping outside and the close button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = closeButton,
        title = { Text("Стол ${table.label} · ${table.capacity} мест") },
        text = content,
    )
}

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
    // Scope for the status, cancel, reseat and extend calls started from this card.
    val scope = rememberCoroutineScope()
    // Card state is keyed by the reservation id, so opening another reservation resets cancelling,
    // reason, reseat mode, targets, QR and guest editing.
    val cancellingState = remember(row.id) { mutableStateOf(false) }
    var cancelling by cancellingState
    val reasonState = remember(row.id) { mutableStateOf("") }
    var reason by reasonState
    // Opening the card with the Reseat action goes straight to the table choice.
    val movingState = remember(row.id) { mutableStateOf(action == TableAction.Reseat) }
    var moving by movingState
    val targetsState = remember(row.id) { mutableStateOf(setOf<String>()) }
    var targets by targetsState
    // Opening with the Call action shows the QR at once, but only when the guest has a non-blank
    // phone.
    var showQr by remember(row.id) { mutableStateOf(action == TableAction.Call && !row.guestPhone.isNullOrBlank()) }
    val editingGuestState = remember(row.id) { mutableStateOf(false) }
    var editingGuest by editingGuestState
    // Sub-dialogs take precedence in this order: guest editing, QR, cancelling, reseating, and
    // only then the card itself.
    if (editingGuest) {
        // Kept only while this branch is composed, so each time editing opens the fields reload
        // from the row.
        val firstNameState = remember { mutableStateOf(row.guestName.orEmpty()) }
        var firstName by firstNameState
        val lastNameState = remember { mutableStateOf(row.guestLastName.orEmpty()) }
        var lastName by lastNameState
        val noteState = remember { mutableStateOf(row.guestNote.orEmpty()) }
        var note by noteState
        AlertDialog(
            onDismissRequest = { editingGuest = false },
            confirmButton = {
                ReservationActionButton(scope, store, row, firstNameState, lastNameState, noteState, editingGuestState)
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
        return
    }
    if (showQr) {
        // Closing the QR returns to the card, not out of the dialog.
        CallQr(row.guestPhone.orEmpty()) { showQr = false }
        return
    }
    if (cancelling) {
        AlertDialog(
            onDismissRequest = { if (!store.busy) cancelling = false },
            confirmButton = {
                ReservationCancelButton(scope, store, row, reasonState, cancellingState, onClose)
            },
            dismissButton = { TextButton(onClick = { cancelling = false }) { Text("x", modifier = Modifier.boardA11y("Закрыть диалог")) } },
            title = { Text("x") },
            text = { Column {
                // The reason typed here lives in reasonState, which the cancel button reads.
                BoardField(reason, { reason = it }, "Причина отмены")
                store.error?.let { Text(it) }
            } },
        )
        return
    }
    if (moving) {
        // The reservation's current tables are left out of the candidates, together with decor
        // items.
        val occupied = row.tableIds.orEmpty()
        val candidates = store.snapshot.plan.tables
            .filter { !it.decor && it.id !in occupied }
            .map { it to reseatFit(row, it, store.snapshot.reservations, store.snapshot.config.bufferMin) }
        val selected = candidates.filter { it.first.id in targets }
        // A swap is offered only when exactly one table is selected and its check found a single
        // blocking booking; the title then asks to exchange the two bookings.
        val swap = selected.singleOrNull()?.second?.swap
        AlertDialog(
            onDismissRequest = { if (!store.busy) moving = false },
            confirmButton = { ReservationConfirmButton(selected, store, scope, row, swap, movingState)() },
            dismissButton = { TextButton(onClick = { moving = false; targets = emptySet() }) { Text("x", modifier = Modifier.boardA11y("Закрыть диалог")) } },
            title = { Text(if (swap == null) "Пересадить гостей" else "Поменять брони местами?") },
            text = {
                LazyColumn(Modifier.heightIn(max = 365.dp)) {
                    store.error?.let { item { Text(it) } }
                    // Items are keyed by table id so checked rows keep their identity as the list
                    // changes.
                    items(candidates.size, key = { candidates[it].first.id }) { index ->
                        with(ReservationItemRow(candidates, store, targetsState, swap, selected)) { invoke(index) }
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
                // Status, planned time range and party size on one line.
                Text("${row.statusTitle} · ${time(store, row.plannedStart)}–${time(store, row.plannedEnd)} · ${row.partySize} гостей")
                // The creation time is shown only when createdAt parses as an ISO instant;
                // otherwise the line is skipped.
                row.createdAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Text("Создана · ${time(store, it)}") }
                row.comment?.takeIf(String::isNotBlank)?.let { Text(it) }
                row.occasion?.takeIf(String::isNotBlank)?.let { Text("Повод · $it") }
                row.cancelReason?.let { Text(it) }
                row.guestNote?.let { Text(it) }
                row.guestTags.orEmpty().takeIf(List<String>::isNotEmpty)?.let { Text(it.joinToString(" · ")) }
                // The QR button appears only when a phone is present.
                if (!row.guestPhone.isNullOrBlank()) TextButton(onClick = { showQr = true }) { Text("x", modifier = Modifier.boardA11y("Показать QR-код клиента")) }
                // Guest editing needs a guest id and is disabled while offline.
                if (row.guestId.isNotBlank()) TextButton(onClick = { editingGuest = true }, enabled = !store.offline) { Text("x", modifier = Modifier.boardA11y("Редактировать гостя")) }
                // Status actions and changes to the booking appear only when the store allows
                // changes.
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
                    // Editing, repeating on another date and reseating are offered only for an
                    // active booking.
                    if (row.active) {
                        TextButton(onClick = onEdit, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Перенести или изменить бронь")) }
                        TextButton(onClick = onCarry, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Повторить ту же бронь на другую дату")) }
                        TextButton(onClick = { moving = true }, enabled = !store.busy) { Text("x") }
                    }
                    // Extension buttons appear only while the guests are seated.
                    if (row.status == "seated") {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            TextButton(onClick = { scope.launch { extendReservation30(store, row) } }, enabled = !store.busy) { Text("x", modifier = Modifier.boardA11y("Гость сейчас за столом; развернуть бронь")) }
                            TextButton(onClick = { scope.launch { extendReservation60(store, row) } }, enabled = !store.busy) { Text("x") }
                        }
                    }
                }
                // Errors from the actions above are shown at the end of the card.
                store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Two bookings clash when each starts before the other's end plus the buffer; with a 15-minute
 * buffer, 18:00–20:00 and 20:10–21:00 clash (20:10 < 20:15), while a start of 20:20 does not.
 */
private fun reseatFitOverlaps(bufferMinutes: Int, a: Reservation, b: Reservation): Boolean {
    // Minutes are turned into seconds for Instant.plusSeconds.
    val buffer = bufferMinutes * 60L
    return a.plannedStart < b.plannedEnd.plusSeconds(buffer) &&
        b.plannedStart < a.plannedEnd.plusSeconds(buffer)
}

/**
 * Decides whether a booking can move to a target table: free when no overlapping booking holds it,
 * or a swap when exactly one does and can take the moving booking's tables.
 */
internal fun reseatFit(
    row: Reservation,
    target: FloorTable,
    rows: List<Reservation>,
    buffer: Int,
): ReseatFit {
    // Blockers are other active bookings that hold the target table and overlap the moving
    // booking, buffer included.
    val blockers = rows.filter {
        it.id != row.id && it.active && target.id in (it.tableIds ?: emptyList())
            && reseatFitOverlaps(buffer, row, it)
    }
    if (blockers.isEmpty()) return ReseatFit(true)
    // Two or more blockers rule the table out; no swap is tried.
    val blocker = blockers.singleOrNull() ?: return ReseatFit(false)
    val fromTables = (row.tableIds ?: emptyList()).toSet()
    // A swap needs the moving booking to have tables and the blocker to hold the target table
    // alone; a blocker on two tables rules it out.
    if (fromTables.isEmpty() || setOf(target.id) != (blocker.tableIds ?: emptyList()).toSet()) {
        return ReseatFit(false)
    }
    // The single blocker may swap onto the row's current tables if nobody else holds them in its time.
    val emptied = rows.none {
        // The moving booking is skipped because it vacates those tables; the test uses the
        // blocker's time window, since the blocker would sit there.
        it.active && it.id != row.id && it.id != blocker.id
            && (it.tableIds ?: emptyList()).any { id -> id in fromTables }
            && reseatFitOverlaps(buffer, blocker, it)
    }
    // The returned fit carries the blocker so the caller can offer the swap.
    return if (emptied) ReseatFit(true, blocker) else ReseatFit(false)
}

/**
 * Shows a QR code that encodes a tel: link to the given phone, with the number printed below it.
 */
@Composable
private fun CallQr(phone: String, close: () -> Unit) {
    // The bitmap is rebuilt only when the phone changes, not on each recomposition.
    val image = remember(phone) {
        val matrix = QRCodeWriter().encode("tel:$phone", BarcodeFormat.QR_CODE, 360, 360)
        // Pixels are filled row by row from the matrix's own size; with width 360, index 725 maps
        // to x 5, y 2.
        val pixels = IntArray(matrix.width * matrix.height) {
            val x = it % matrix.width
            val y = it / matrix.width
            // Set modules are opaque black and the rest opaque white.
            if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Закрыть") } },
        title = { Text("Позвонить") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Drawn at 230 dp over white, so the code stays readable on a dark theme.
                Image(
                    image,
                    "QR для звонка",
                    Modifier.size(230.dp).background(Color.White),
                )
                Text(phone)
            }
        },
    )
}

// Draws the seating dialog for a chosen wait entry or, when none is chosen, the section
// dialog with its lists of reservations, waits and items.
@Composable
fun BoardPanel(
    section: Section,
    store: BoardStore,
    snapshot: Snapshot,
    zone: Zone?,
    onClose: () -> Unit,
    onReservation: (Reservation) -> Unit,
    onWait: () -> Unit,
    onItem: (StItem) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Query, zone scope and chosen wait entry are keyed by section, so switching sections resets
    // them.
    val query = remember(section) { mutableStateOf("") }
    val allZones = remember(section) { mutableStateOf(false) }
    var seating by remember(section) { mutableStateOf<WaitEntry?>(null) }
    // A chosen wait entry replaces the section dialog with a table choice for seating it.
    seating?.let { entry ->
        val selectedTables = remember(entry.id) { mutableStateOf(setOf<String>()) }
        val places = snapshot.plan.tables.filterNot { it.decor }
        val selected = places.filter { selectedTables.value.contains(it.id) }
        // Occupied tables are those of active reservations for which heldAt(store.now) is true.
        val occupied = snapshot.reservations
            .filter { it.active && it.heldAt(store.now) }
            .flatMap { it.tableIds ?: emptyList() }
            .toSet()
        AlertDialog(
            onDismissRequest = { if (!store.busy) seating = null },
            confirmButton = {
                TextButton(
                    enabled = !store.busy && selected.isNotEmpty() && selected.none { it.id in occupied },
                    onClick = {
                        scope.launch {
                            store.seatWait(entry, selected)
                            // The table choice closes once seatWait returns.
                            seating = null
                        }
                    },
                ) { Text(if (store.busy) "…" else "Посадить") }
            },
            dismissButton = { TextButton(enabled = !store.busy, onClick = { seating = null }) { Text("Отмена") } },
            title = { Text("Посадить · ${entry.name}") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 330.dp)) {
                    store.error?.let { e -> item { with(ReservationErrorItem(e)) { invoke() } } }
                    items(places, key = { it.id }) { table ->
                        val checked = table in selected
                        // Occupied tables cannot be toggled and carry a suffix; a table that
                        // becomes occupied after being checked stays checked and disables the
                        // confirm button.
                        val disabled = table.id in occupied
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Checkbox(
                                checked = checked,
                                enabled = !disabled && !store.busy,
                                onCheckedChange = { value ->
                                    selectedTables.value = if (value) selectedTables.value + table.id else selectedTables.value - table.id
                                },
                            )
                            val stateSuffix = if (disabled) ", недоступно" else ""
                            Text(table.id + stateSuffix)
                        }
                    }
                }
            },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        title = { Text(section.title) },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The search field exists only in the Find section.
                if (section == Section.Find) {
                    BoardField(query.value, { query.value = it }, "Имя, телефон, пожелание")
                }
                // The all-zones chip appears only when the plan has more than one zone and the
                // section is one of Section.rail.
                if (snapshot.plan.zones.size > 1 && section in Section.rail) {
                    FilterChip(
                        selected = allZones.value,
                        onClick = { allZones.value = !allZones.value },
                        label = { Text("Все зоны") },
                    )
                }
                if (section == Section.Waiting) {
                    // Opens the wait-list form; disabled while offline.
                    TextButton(enabled = !store.offline, onClick = onWait) { Text("Лист") }
                }
                store.error?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (section) {
                        Section.History -> {
                            // Sorted by the text "kind-id", so ids compare as text: "a-9" comes
                            // before "a-10" in this descending order.
                            val rows = (snapshot.stFloor.history ?: emptyList()).sortedByDescending { it.kind + "-" + it.id }
                            if (rows.isEmpty()) item { Text("История пока пуста.", color = Muted) }
                            items(rows, key = { it.kind + "-" + it.id }) { HistoryRow(it, onClick = { onItem(it) }) }
                        }
                        Section.Waiting -> {
                            // The zone filter is dropped (null) when all zones are chosen or no
                            // zone is given.
                            val wait = snapshot.waitingFor(zone?.id.takeIf { !allZones.value })
                            if (wait.isEmpty()) item { Text("Очередь пуста.", color = Muted) }
                            items(wait, key = { it.id }) { entry ->
                                WaitRow(entry, store, scope, onSeat = { seating = entry })
                            }
                        }
                        else -> {
                            val rows = when (section) {
                                Section.Inbox -> snapshot.inbox.sortedByDescending { it.id }
                                // Matches the trimmed query against name, phone and comment
                                // together, ignoring case; an empty query matches every
                                // reservation.
                                Section.Find -> snapshot.reservations.filter { "${it.name} ${it.guestPhone ?: ""} ${it.comment}".contains(query.value.trim(), ignoreCase = true) }.sortedBy { it.id }
                                else -> snapshot.reservationsFor(section, zone?.id.takeIf { !allZones.value }, store.now)
                            }
                            if (rows.isEmpty()) item { Text("Подходящих броней пока нет.", color = Muted) }
                            items(rows, key = { it.id }) { reservation ->
                                ReservationRow(
                                    store,
                                    reservation,
                                    onClick = { onReservation(reservation) },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

@Composable
fun WaitForm(store: BoardStore, zone: String, close: () -> Unit) {
    // Scope passed to WaitFormSubmitButton for its store call.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // The guest count starts at one.
    val guests = remember { mutableStateOf("1") }
    val comment = remember { mutableStateOf("") }
    // "Any zone" sends an empty zone, which lets the entry be seated in any zone.
    val anyZone = remember { mutableStateOf(false) }
    // Name and phone are trimmed only on submit, which needs a name and at least one guest. The
    // filter caps input at 999.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { WaitFormSubmitButton(store, scope, zone, close, name, guests, phone, comment, anyZone)() },
        dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
        title = { Text("Лист ожидания") },
        text = {
            Column(
                Modifier.heightIn(max = 410.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                BoardField(name.value, { name.value = it }, "Имя гостя")
                BoardField(phone.value, { phone.value = it }, "Телефон")
                // Guest count: digits only, at most three
                BoardField(guests.value, { guests.value = it.filter { c -> c.isDigit() }.take(3) }, "Гостей", number = true)
                BoardField(comment.value, { comment.value = it }, "Пожелания")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Ticking this passes anyZone as true to the submit button.
                    Checkbox(checked = anyZone.value, onCheckedChange = { anyZone.value = it })
                    Text("Любой зал")
                }
                store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun ReservationRow(store: BoardStore, reservation: Reservation, onClick: () -> Unit) {
    // The whole card is clickable and opens the reservation.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("${time(store, reservation.plannedStart)} · ${reservation.name} · ${reservation.partySize} гостей", fontWeight = FontWeight.SemiBold)
            Text(reservation.statusTitle)
            // The guest note and the booking comment are shown only when not blank.
            reservation.guestNote?.takeIf { it.isNotBlank() }?.let { Text("Заметка о госте · $it") }
            if (reservation.comment.isNotBlank()) Text("Пожелания к брони · ${reservation.comment}")
        }
    }
}

// Single-line outlined field; `number` switches the keyboard to digits.
@Composable
private fun BoardField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), number: Boolean = false) {
    // Defaults to full width; rows pass a weight modifier instead so two fields share a line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
    )
}

/** Button labels of the table dialog: close, seat now and book. */
internal object TableDialogLabels {
    val close: @Composable () -> Unit = { Text("Закрыть") }
    val seatNow: @Composable () -> Unit = { Text("Посадить") }
    val book: @Composable () -> Unit = { Text("Бронь") }
}

@Composable
internal fun BookingDialogSeatLabel() = Text("Посадить")

/** A muted colour for secondary text. */
val Muted = Color(0xFF8A8F98)

/** Names an element for accessibility services. */
fun Modifier.boardA11y(label: String): Modifier = semantics { contentDescription = label }

@Composable
internal fun BookingDialogTableIdsContent(ids: MutableState<Set<String>>) {
    // Shows only the count of chosen tables, not their ids.
    Text("Столы: ${ids.value.size}")
}

// One staff call or request of the history list.
@Composable
private fun HistoryRow(item: StItem, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(10.dp)) {
            // Table and title in bold, status muted below.
            Text("${item.table} · ${item.title}", fontWeight = FontWeight.SemiBold)
            Text(item.statusTitle, color = Muted)
        }
    }
}

// One waiting guest: name, party, time waited; seat opens the table choice, leave drops the entry.
@Composable
private fun WaitRow(entry: WaitEntry, store: BoardStore, scope: CoroutineScope, onSeat: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            // Waiting time is formatted by formatEta.
            Text("${entry.name} · ${entry.partySize} гостей · ${formatEta(entry.waitingMinutes)}", fontWeight = FontWeight.SemiBold)
            entry.comment?.takeIf { it.isNotBlank() }?.let { Text(it, color = Muted) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Seating and leaving both need canMutate and no request already running; leaving
                // is launched on the panel's scope.
                TextButton(onClick = onSeat, enabled = store.canMutate && !store.busy) { Text("Посадить") }
                TextButton(onClick = { scope.launch { store.leaveWait(entry) } }, enabled = store.canMutate && !store.busy) { Text("Ушёл") }
            }
        }
    }
}
