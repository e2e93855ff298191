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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

@Composable
internal fun BookingDialog(store: BoardStore, draft: BookingDraft, onClose: () -> Unit) {
    val original = draft.original
    val scope = rememberCoroutineScope()
    val zones = store.snapshot.plan.zones
    // With no zone in the draft and no zones in the plan, this is empty and saving stays disabled
    // until a zone is picked.
    val zoneId = remember(draft) { mutableStateOf(draft.zoneId ?: zones.firstOrNull()?.id.orEmpty()) }
    val tableIds = remember(draft) { mutableStateOf(draft.tableIds.toSet()) }
    // A new booking starts with one guest; an edited one keeps its party size.
    val guestCount = remember(draft) { mutableStateOf((original?.partySize ?: 1).toString()) }
    val duration = remember(draft) { mutableStateOf((original?.durationMin ?: store.snapshot.config.turnTimeMin).toString()) }
    // Start falls back in order: the edited booking, the draft, the clock position, the start of
    // the viewed day on another shift, and finally now.
    val startInitial = original?.plannedStart ?: draft.startAt ?: store.clockPosition ?: if (store.otherShift) store.venueTime.start(store.day) else store.now
    val zonedStart = startInitial.atZone(store.venueTime.zone)
    val date = remember(draft) { mutableStateOf(zonedStart.toLocalDate().toString()) }
    val time = remember(draft) { mutableStateOf(time(store, startInitial)) }
    val firstName = remember(draft) { mutableStateOf(original?.guestName.orEmpty()) }
    val lastName = remember(draft) { mutableStateOf(original?.guestLastName.orEmpty()) }
    val phone = remember(draft) { mutableStateOf(original?.guestPhone ?: draft.phone) }
    val comment = remember(draft) { mutableStateOf(original?.comment.orEmpty()) }
    val occasion = remember(draft) { mutableStateOf(original?.occasion.orEmpty()) }
    val guestQuery = remember(draft) { mutableStateOf(draft.phone) }
    val selectedGuest = remember(draft) { mutableStateOf<Guest?>(null) }
    val guestResults = remember(draft) { mutableStateOf<List<Guest>>(emptyList()) }
    val guestError = remember(draft) { mutableStateOf(false) }
    val tablePicker = remember(draft) { mutableStateOf(false) }
    // Guest search starts after a short pause once the query has at least 3 characters.
    LaunchedEffect(guestQuery.value, selectedGuest.value) {
        guestResults.value = emptyList()
        guestError.value = false
        // Picking a guest changes a key of this effect, so the list is cleared and no search runs
        // while a guest is shown.
        if (selectedGuest.value != null || guestQuery.value.trim().length < 3) return@LaunchedEffect
        delay(250)
        try {
            guestResults.value = store.findGuests(guestQuery.value.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            guestError.value = true
        }
    }

    // Any date or time text that does not parse, such as "2024-1-5" or "9:5", gives null here, and
    // that disables saving.
    val bookingStart = runCatching {
        LocalDateTime.of(LocalDate.parse(date.value), LocalTime.parse(time.value, DateTimeFormatter.ofPattern("HH:mm"))).atZone(store.venueTime.zone).toInstant()
    }.getOrNull()

    // A new booking on the current shift that starts within 30 minutes of now, either way, counts
    // as immediate; 1_800 seconds is 30 minutes.
    val nowMoment = original == null && !store.otherShift && bookingStart != null &&
        Duration.between(store.now, bookingStart).abs().seconds <= 1_800
    // Empty or non-numeric text counts as 0, and canSave then rejects it.
    val guestsNumber = guestCount.value.toIntOrNull() ?: 0
    val minutes = duration.value.toIntOrNull() ?: 0
    val canSave = tableIds.value.isNotEmpty() && zoneId.value.isNotBlank() && guestsNumber > 0 && minutes > 0 && bookingStart != null
    if (tablePicker.value) {
        // Only tables of the chosen zone can be picked, which is why switching zones clears the
        // selection.
        val zone = store.snapshot.plan.tables.filter { it.zoneId == zoneId.value }
        AlertDialog(
            onDismissRequest = { tablePicker.value = false },
            confirmButton = { TextButton({ tablePicker.value = false }) { Text("Готово") } },
            title = { Text("Столы") },
            text = {
                if (zone.isNotEmpty()) {
                    // The toggle works on the set captured when the dialog was drawn; a new set is
                    // assigned, so each tap redraws with the updated selection.
                    val selection = tableIds.value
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
        // The picker replaces the main dialog rather than stacking over it; the form state lives
        // in this function, so closing the picker restores the form as it was.
        return
    }

    AlertDialog(
        onDismissRequest = { if (!store.busy) onClose() },
        confirmButton = {
            TextButton({
                // canSave gates the button, and canSave needs bookingStart, so the !! below holds
                // while the button is enabled.
                scope.launch {
                    val saved = store.saveBooking(
                        BookingInput(
                            id = original?.id ?: draft.originalId,
                            zoneId = zoneId.value,
                            tableIds = tableIds.value,
                            partySize = guestsNumber,
                            durationMin = minutes,
                            start = bookingStart!!,
                            comment = comment.value.ifBlank { null },
                            occasion = occasion.value.ifBlank { null },
                            guestPhone = phone.value.trim().ifBlank { null },
                            guestName = firstName.value.trim().ifBlank { null },
                            guestLastName = lastName.value.trim().ifBlank { null },
                            notifyGuest = original == null && !nowMoment,
                        ),
                    )
                    // On a failed save the dialog stays open and store.error appears at the top of
                    // the form.
                    if (saved) onClose()
                }
            }, enabled = canSave && !store.busy) {
                Text(if (store.busy) "Сохраняем" else "Сохранить")
            }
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
                    zones.forEach { FilterChip(zoneId.value == it.id, {
                        // Tapping the zone already chosen keeps the table selection.
                        if (zoneId.value != it.id) {
                            zoneId.value = it.id
                            tableIds.value = emptySet()
                        }
                    }, label = { Text(it.name) }) }
                }
                TextButton({ tablePicker.value = true }, enabled = zoneId.value.isNotBlank()) { Text("Столы: ${tableIds.value.size}") }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BoardField(date.value, {
                        // At most 10 characters are kept, the length of yyyy-MM-dd.
                        date.value = it.take(10)
                    }, "Дата ГГГГ-ММ-ДД", Modifier.weight(1f))
                    BoardField(time.value, {
                        // At most 5 characters are kept, the length of HH:mm.
                        time.value = it.take(5)
                    }, "Время", Modifier.weight(1f))
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    TextButton({
                        val zonedNow = store.now.atZone(store.venueTime.zone)
                        date.value = zonedNow.toLocalDate().toString()
                        time.value = time(store, store.now)
                    }) { Text("Сейчас") }
                    listOf(15L, 30L, 60L).forEach { supported ->
                        TextButton({
                            // The shift counts from now, not from the entered time, so +30 always
                            // means 30 minutes after now and may move to the next date.
                            val shifted = store.now.plusSeconds(supported * 60).atZone(store.venueTime.zone)
                            date.value = shifted.toLocalDate().toString()
                            time.value = shifted.format(DateTimeFormatter.ofPattern("HH:mm"))
                        }) { Text("+$supported") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BoardField(guestCount.value, {
                        // Only digits are kept, up to 3, so the count stays between 0 and 999.
                        guestCount.value = it.filter(Char::isDigit).take(3)
                    }, "Гостей", Modifier.weight(1f), true)
                    BoardField(duration.value, {
                        duration.value = it.filter(Char::isDigit).take(3)
                    }, "Минут", Modifier.weight(1f), true)
                }
                selectedGuest.value?.let {
                    Text("${it.label} · ${it.phoneMasked}")
                    it.note?.let { note -> Text(note) }
                    TextButton({
                        selectedGuest.value = null
                        // Clearing the query and the guest fields also reruns the search effect,
                        // which empties the old results.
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
                            // A picked guest fills the phone field with the masked number, and
                            // that text is what gets saved as the guest phone.
                            phone.value = it.phoneMasked
                            // The label "Гость" yields empty names. Otherwise the text up to the
                            // first space is the first name and the rest is the last name, so
                            // "Анна Мария Петрова" gives "Анна" and "Мария Петрова".
                            val parts = it.label.takeUnless { label -> label == "Гость" }.orEmpty().split(" ", limit = 2)
                            firstName.value = parts.firstOrNull().orEmpty()
                            lastName.value = parts.getOrNull(1).orEmpty()
                        }) { Text("Вернуть гостя ${it.label}") }
                    }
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
