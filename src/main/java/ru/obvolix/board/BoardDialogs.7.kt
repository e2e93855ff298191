package ru.obvolix.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun ReservationRow(store: BoardStore, reservation: Reservation, onClick: () -> Unit) {
    // Clickable spans the whole card width, so a tap anywhere on the row fires onClick.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Header line joins the planned start, as formatted by time with the store, then name
            // and party size.
            Text("${time(store, reservation.plannedStart)} · ${reservation.name} · ${reservation.partySize} гостей", fontWeight = FontWeight.SemiBold)
            Text(reservation.statusTitle)
            // Guest note is shown only when non-null and not blank; a null or whitespace-only note
            // adds no line.
            reservation.guestNote?.takeIf { it.isNotBlank() }?.let { Text("Заметка о госте · $it") }
            // Comment is non-null here, so only the blank check decides; an empty request adds no
            // line.
            if (reservation.comment.isNotBlank()) Text("Пожелания к брони · ${reservation.comment}")
        }
    }
}

// Single-line outlined field; `number` switches the keyboard to digits.
@Composable
private fun BoardField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), number: Boolean = false) {
    // KeyboardOptions only picks the keyboard; digits are not enforced, so onValueChange can still
    // receive any text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default
    )
}
