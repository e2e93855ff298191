package ru.obvolix.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlin.math.max
import kotlin.math.min

@Composable
private fun Timeline(
    store: BoardStore,
    tables: List<FloorTable>,
    reservations: List<Reservation>,
    modifier: Modifier,
    onCell: (FloorTable, Instant) -> Unit,
    onBlock: (FloorTable, Reservation) -> Unit,
    editable: Boolean,
) {
    val start = store.venueTime.start(store.day)
    val end = store.venueTime.start(store.day.plusDays(1))
    val rowHeight = 58.dp
    val hourWidth = 112.dp
    val quarterWidth = hourWidth / 4
    // A day boundary on a clock change gives 23 or 25 hours, so the quarter count is derived from
    // the real span instead of a fixed 96.
    val quarterCount = (Duration.between(start, end).toMinutes() / 15).toInt()
    // Rounds up so that a span that is not a whole number of hours still gets a label over its
    // last part.
    val hourCount = (quarterCount + 3) / 4
    val timelineWidth = quarterWidth * quarterCount
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    val density = LocalDensity.current

    // Scroll so that the current time, minus half an hour, is at the left edge once the width is known.
    LaunchedEffect(start, store.clockPosition) {
        val reference = store.clockPosition ?: store.now
        val offsetMinutes = Duration.between(start, reference).toMinutes()
        // Example: reference at 19:45 is 765 minutes after start; 735 minutes is 12.25 hours, so
        // about 1372 dp at 112 dp per hour. Times before start plus half an hour clamp to zero.
        val targetPx = with(density) { (hourWidth * (max(offsetMinutes - 30, 0L) / 60f)).roundToPx() }
        // maxValue stays 0 until the horizontally scrolled content has been measured, so this
        // suspends until layout gives a positive range; a day shorter than the viewport would
        // never get past this point.
        val maxPx = snapshotFlow { horizontalScroll.maxValue }.first { it > 0 }
        // The target is clamped so that evening times near the end of the day do not ask for more
        // than the scrollable range.
        horizontalScroll.scrollTo(min(targetPx, maxPx))
    }

    Row(
        modifier
            .fillMaxWidth()
            .verticalScroll(verticalScroll),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(66.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The height matches the hour header row, so table names stay aligned with their
            // timeline rows.
            Box(Modifier.height(36.dp), contentAlignment = Alignment.CenterStart) {
                Text(
                    "Столы",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp,
                )
            }
            tables.forEach { table ->
                val clickable = if (editable) Modifier.clickable { onCell(table, start) } else Modifier
                Box(
                    Modifier.height(rowHeight).then(clickable),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        "Стол ${table.label}",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        Column(
            Modifier.horizontalScroll(horizontalScroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .height(36.dp)
                    .width(timelineWidth),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                repeat(hourCount) { index ->
                    val hour = start.plusSeconds(index * 3600L)
                    Text(
                        time(store, hour),
                        modifier = Modifier.width(hourWidth).padding(start = 3.dp, top = 8.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.sp,
                    )
                }
            }

            tables.forEach { table ->
                Box(
                    modifier = Modifier
                        .width(timelineWidth)
                        .height(rowHeight),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The grid fills the row box and reservation blocks are drawn on top of it.
                    // Because blocks come later, they receive taps before the cells under them.
                    Row(
                        Modifier.matchParentSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(quarterCount) { quarter ->
                            val cell = start.plusSeconds(quarter * 900L)
                            // Outside editable mode, a quarter only accepts taps while its end is
                            // still after now; a 19:00 cell stays tappable until 19:15. Nothing is
                            // tappable when the store cannot mutate.
                            val clickable = if (store.canMutate && (editable || cell.plusSeconds(900) > store.now)) {
                                Modifier
                                    .clickable { onCell(table, cell) }
                                    .semantics {
                                        contentDescription =
                                            "Стол ${table.label}, свободно, ${time(store, cell)}, нажмите для действия"
                                    }
                            } else {
                                Modifier
                            }
                            Box(
                                Modifier
                                    .width(quarterWidth)
                                    .height(rowHeight)
                                    .border(
                                        width = 0.5.dp,
                                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.38f),
                                    )
                                    .then(clickable),
                            )
                        }
                    }

                    // Keeps only blocks for this table that overlap the day and have a positive
                    // length; a null table list matches no table.
                    val tableReservations = reservations
                        .filter {
                            (it.tableIds ?: emptyList()).contains(table.id) &&
                                it.holdStart < end &&
                                it.actualEnd > start &&
                                it.actualEnd > it.holdStart
                        }
                        .sortedBy { it.holdStart }
                    // Blocks are sorted by hold start, so when blocks overlap, a later hold is
                    // drawn over an earlier one.
                    tableReservations.forEach { reservation ->
                        val left = Duration.between(start, maxOf(start, reservation.holdStart)).seconds
                        val right = Duration.between(start, minOf(end, reservation.actualEnd)).seconds
                        val tone = when (reservation.status) {
                            "requested" -> Color(0xFFFFC568)
                            "confirmed" -> Color(0xFF65B3F8)
                            "seated" -> Color(0xFF43D3A5)
                            else -> MaterialTheme.colorScheme.outline
                        }
                        val block = Modifier
                            .offset(x = hourWidth * (left / 3600f), y = 4.dp)
                            .width(maxOf(hourWidth * ((right - left) / 3600f), 24.dp))
                            .height(50.dp)
                        Column(
                            modifier = block
                                .background(tone.copy(alpha = 0.22f), RoundedCornerShape(8.dp))
                                .border(1.dp, tone, RoundedCornerShape(8.dp))
                                .clickable { onBlock(table, reservation) }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                reservation.name,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // The block spans the hold period but this label shows the planned
                            // start, which can differ from the left edge.
                            Text(
                                "${time(store, reservation.plannedStart)} · ${reservation.partySize} гост.",
                                color = tone,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
