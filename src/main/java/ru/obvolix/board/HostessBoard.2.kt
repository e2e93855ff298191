package ru.obvolix.board

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val MutableState<String>.selectedLabel: String
    get() = this.value

var MutableState<Boolean>.isOpen: Boolean
    get() = this.value
    set(v) { this.value = v }
var MutableState<Boolean>.isExpanded: Boolean
    get() = this.value
    set(v) { this.value = v }
val MutableState<Section>.currentSection: Section
    get() = this.value

private val MutableState<String>.searchQuery: String
    get() = this.value
private val MutableState<String>.zoneFilter: String
    get() = this.value
private val MutableState<TableAction?>.pendingAction: TableAction?
    get() = this.value
private val MutableState<Pair<Reservation, FloorTable>?>.pendingDrop: Pair<Reservation, FloorTable>?
    get() = this.value
private val MutableState<BookingDraft?>.bookingDraft: BookingDraft?
    get() = this.value
private var MutableState<Boolean>.isDialogShown: Boolean
    get() = this.value
    set(v) { this.value = v }
private val MutableState<StItem?>.selectedItem: StItem?
    get() = this.value
private var MutableState<Boolean>.isConfirming: Boolean
    get() = this.value
    set(v) { this.value = v }
private val MutableState<String?>.dropZone: String?
    get() = this.value

/** Пересаживает сразу, если стол подходит; иначе оставляет пересадку на подтверждение. */
private fun BoardStore.dropOn(
    snap: Snapshot,
    scope: kotlinx.coroutines.CoroutineScope,
    hoverZone: MutableState<String?>,
    pending: MutableState<Pair<Reservation, FloorTable>?>,
    res: Reservation,
    table: FloorTable,
) {
    // The hover highlight is cleared before the guards, so it disappears even when the drop is
    // rejected.
    hoverZone.value = null
    // Nothing happens while read-only or busy, or when the table already belongs to the
    // reservation. A null table list counts as holding no tables.
    if (!canMutate || busy || table.id in (res.tableIds ?: emptyList())) return
    val fit = reseatFit(res, table, snap.reservations, snap.config.bufferMin)
    when {
        // Confirmation is needed when the fit check refuses, when the move would need a swap, or
        // when the table seats fewer than the party. For example, a party of 6 on a 4-seat table
        // goes to confirmation.
        !fit.allowed || fit.swap != null || table.capacity < res.partySize ->
            pending.value = res to table
        else -> scope.launch { reseat(res, listOf(table), null) }
    }
}
/**
 * DatePickerDialog months are zero-based, so the initial month passes day.monthValue - 1.
 */
private fun BoardStore.pickDate(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope
) = DatePickerDialog(
    context,
    { _, y, m, d ->
        scope.launch {
            // m arrives zero-based from the picker, so March is 2, and it is handed on unchanged.
            applyPickedDate(y, m, d)
        }
    },
    day.year,
    day.monthValue - 1,
    day.dayOfMonth
).show()

@Composable
private fun BoardRail(
    store: BoardStore,
    shift: Shift?,
    dark: Boolean,
    zoneId: String?,
    onPanel: (Section) -> Unit,
    onCreate: () -> Unit,
    onTheme: () -> Unit,
    onExit: () -> Unit
) {
    Card(Modifier.width(84.dp).fillMaxHeight()) {
        Column(
            Modifier.fillMaxHeight().padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text("SL", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (store.demo) Text("ДЕМО", color = Color(0xFFE4B55D), fontSize = 9.sp)
            // A booking can only be created when changes are allowed and a zone is selected.
            Button(onCreate, enabled = store.canMutate && zoneId != null){ Text("＋ Бронь", fontSize = 11.sp, maxLines = 1) }
            for (s in Section.rail) {
                // Waiting is counted from the waiting list. The other sections count the zone's
                // reservations relative to store.now.
                val n =
                    if (s == Section.Waiting) store.snapshot.waitingFor(zoneId).size
                    else store.snapshot.reservationsFor(s, zoneId, store.now).size
                TextButton({onPanel(s)}) {
                    // The count is left out when it is zero, so "5" is shown but "0" is not.
                    Text("${s.icon} ${s.title}${if (n > 0) " $n" else ""}", fontSize = 10.sp, maxLines = 1)
                }
            }
            // The weighted spacer pushes the theme and exit buttons to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            TextButton(onTheme){
                Text(if (dark) "☀ День" else "☾ Ночь", fontSize = 11.sp, maxLines = 1)
            }
            TextButton(onExit){
                // The label depends on whether a shift is open.
                Text(if (shift == null) "☰ Ещё" else "🔒 Уйти", fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
