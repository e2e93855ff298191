package ru.obvolix.board

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

@Composable
private fun BoardTimeStrip(store: BoardStore, onPick: (Instant?) -> Unit) {
    // Falls back to the venue day start only when viewing history without a clock position.
    var current = store.venueTime.start(store.day)
    if (store.historical) {
        store.clockPosition?.let { current = it }
    } else {
        current = store.now
    }
    // Snap to the start of the current 15-minute slot
    val aligned = current.minusSeconds(current.epochSecond % 900)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(9.dp))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null tells the caller to return to live time rather than pin a specific instant.
        TextButton(onClick = { onPick(null) }) {
            Text("Сейчас · ${store.time(store.now)}", fontWeight = FontWeight.SemiBold)
        }
        // 18 slots of 15 minutes, starting two hours before the aligned time
        for (i in 0 until 18) {
            // Offsets run from -120 to +135 minutes, so the strip covers two hours before and
            // about two and a quarter hours after the aligned slot; i = 8 gives the aligned slot
            // itself.
            val instant = aligned.plusSeconds((i * 15L - 120) * 60)
            TextButton(onClick = { onPick(instant) }) {
                Text(
                    store.time(instant),
                    color = if (instant == aligned) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun StStrip(
    items: List<StItem>,
    title: String,
    color: Color,
    onAdd: (() -> Unit)? = null,
    onItem: (StItem) -> Unit,
) {
    // Nothing is drawn when there is neither an item to show nor an add action.
    if (items.isEmpty() && onAdd == null) return
    val pad = 10.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.13f), RoundedCornerShape(pad))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = pad),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onAdd != null) {
            TextButton(onClick = onAdd) {
                Text("+")
            }
        }
        if (items.isNotEmpty()) {
            Text(title, color = color, fontWeight = FontWeight.SemiBold)
        }
        for (item in items) {
            TextButton(onClick = { onItem(item) }) {
                Text("${item.table} · ${item.title} · ${item.statusTitle}", color = color)
            }
        }
    }
}
