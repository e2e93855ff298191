package ru.obvolix.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun WaitForm(store: BoardStore, zone: String, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Form state lives in remember, so it resets when the dialog leaves composition.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val guests = remember { mutableStateOf("1") }
    val comment = remember { mutableStateOf("") }
    // A null zone is sent when "any zone" is checked or when the given zone is blank, so a blank
    // zone never reaches the store.
    val anyZone = remember { mutableStateOf(false) }
    // Name, phone and comment are trimmed only on submit. An empty guest field falls back to 1,
    // while "0" is sent as 0. The filter caps input at 999.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            Button(onClick = {
                val nm = name.value.trim(); val ph = phone.value.trim()
                val g = guests.value.toIntOrNull() ?: 1
                val zm = if (anyZone.value) null else zone.ifBlank { null }
                scope.launch {
                    // The dialog closes only when createReservation returns true. On failure it
                    // stays open with the typed values kept, and store.error is shown below the
                    // fields.
                    if (store.createReservation(ReservationCreate(nm, ph, g, "wait", comment.value.trim(), zm))) close()
                }
            }) { Text("В лист ожидания") }
        },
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
                    Checkbox(checked = anyZone.value, onCheckedChange = { anyZone.value = it })
                    Text("Любой зал")
                }
                // This shows whatever error the store currently holds, which may come from the
                // last create attempt.
                store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
