package ru.obvolix.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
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
import kotlinx.coroutines.launch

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
    val query = remember(section) { mutableStateOf("") }
    val allZones = remember(section) { mutableStateOf(false) }
    // Keyed on section, so switching sections drops any half-finished seating and shows the
    // section dialog again.
    var seating by remember(section) { mutableStateOf<WaitEntry?>(null) }
    seating?.let { entry ->
        val selectedTables = remember(entry.id) { mutableStateOf(setOf<String>()) }
        // Decor tables are left out, so they can never be chosen for seating.
        val places = snapshot.plan.tables.filterNot { it.decor }
        // Selection is rebuilt from the current plan, so ticked ids whose table has left the plan
        // are dropped from what gets seated.
        val selected = places.filter { selectedTables.value.contains(it.id) }
        // A table counts as occupied when an active reservation holds it at store.now;
        // reservations without tableIds add nothing.
        val occupied = snapshot.reservations
            .filter { it.active && it.heldAt(store.now) }
            .flatMap { it.tableIds ?: emptyList() }
            .toSet()
        // Both dismiss paths are ignored while the store is busy, so a seat call in flight cannot
        // lose its dialog.
        AlertDialog(
            onDismissRequest = { if (!store.busy) seating = null },
            confirmButton = {
                TextButton(
                    enabled = !store.busy && selected.isNotEmpty() && selected.none { it.id in occupied },
                    onClick = {
                        val tableIds = selected.map { it.id }
                        scope.launch {
                            // seating is cleared only after seat returns, so the dialog stays
                            // open, with its buttons disabled while busy, until the call finishes.
                            store.seat(entry, tableIds)
                            seating = null
                        }
                    },
                ) { Text(if (store.busy) "…" else "Посадить") }
            },
            dismissButton = { TextButton(enabled = !store.busy, onClick = { seating = null }) { Text("Отмена") } },
            title = { Text("Посадить · ${entry.name}") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 330.dp)) {
                    store.error?.let { e -> item { ErrorText(e) } }
                    items(places, key = { it.id }) { table ->
                        val checked = table in selected
                        // An occupied table can still show as ticked if it became occupied after
                        // it was chosen; the confirm button then stays disabled until it is
                        // unticked.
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
        // Returning here keeps the section dialog from being drawn under the seating dialog; it
        // comes back only once seating is cleared.
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть") } },
        title = { Text(section.title) },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (section == Section.Find) {
                    BoardField(query.value, { query.value = it }, "Имя, телефон, пожелание")
                }
                // The all-zones chip appears only for rail sections and only when the plan has
                // more than one zone.
                if (snapshot.plan.zones.size > 1 && section in Section.rail) {
                    FilterChip(
                        selected = allZones.value,
                        onClick = { allZones.value = !allZones.value },
                        label = { Text("Все зоны") },
                    )
                }
                if (section == Section.Waiting) {
                    // Opening the list is blocked while the store is offline.
                    TextButton(enabled = !store.offline, onClick = onWait) { Text("Лист") }
                }
                store.error?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    when (section) {
                        Section.History -> {
                            // The sort key is a string, so ids are compared as text; for example
                            // "a-10" sorts before "a-9".
                            val rows = (snapshot.stFloor.history ?: emptyList()).sortedByDescending { it.kind + "-" + it.id }
                            if (rows.isEmpty()) item { Text("История пока пуста.", color = Muted) }
                            items(rows, key = { it.kind + "-" + it.id }) { HistoryRow(it, onClick = { onItem(it) }) }
                        }
                        Section.Waiting -> {
                            // When "all zones" is on, the zone id becomes null, which is passed as
                            // no zone filter.
                            val wait = waitingFor(snapshot, zone?.id.takeIf { !allZones.value })
                            if (wait.isEmpty()) item { Text("Очередь пуста.", color = Muted) }
                            items(wait, key = { it.id }) { entry ->
                                WaitRow(entry, store, scope, onSeat = { seating = entry })
                            }
                        }
                        else -> {
                            val rows = when (section) {
                                Section.Inbox -> snapshot.inbox.sortedByDescending { it.id }
                                // An empty or blank query matches every reservation, because every
                                // string contains the empty string.
                                Section.Find -> snapshot.reservations.filter { "${it.name} ${it.guestPhone ?: ""} ${it.comment}".contains(query.value.trim(), ignoreCase = true) }.sortedBy { it.id }
                                else -> reservationsFor(snapshot, section, zone?.id.takeIf { !allZones.value }, store.now)
                            }
                            if (rows.isEmpty()) item { Text("Подходящих броней пока нет.", color = Muted) }
                            items(rows, key = { it.id }) { reservation ->
                                ReservationRow(
                                    reservation,
                                    store,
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
