/*
 * Renders the host's shift board in Compose and holds the filters that decide which reservations
 * and waiting entries each view shows. HostessBoard keeps the screen state (zone, section, open
 * dialogs, pending drop, booking draft) in remembered MutableState values. It passes callbacks
 * down to BoardRail, the time strip, the staff strips, and either Floor or Timeline, and those
 * callbacks mostly write that state or launch store actions in the board's coroutine scope.
 * Dialogs are composed after the main row and appear whenever their state holds a value, so
 * clearing the state closes them. dropOn chooses between an immediate reseat and a confirmation
 * held in the pending-drop state, and all times are formatted in the venue's zone.
 */
package ru.obvolix.board

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.collections.emptyMap
import kotlin.collections.emptySet
import kotlin.ranges.coerceIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlin.math.max
import kotlin.math.min

/**
 * Shared with other code in the module; it formats a short weekday, day and short month in Russian
 * but carries no zone, so it needs a value that already has date fields, such as a zoned or local
 * date.
 */
internal val dateLabel = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru-RU"))

/**
 * Uses a 24-hour clock with no zone attached; time() converts to the venue zone before formatting,
 * because an Instant alone has no hour field.
 */
private val timeLabel = DateTimeFormatter.ofPattern("HH:mm")

/** Time of day in the venue's timezone, HH:mm. */
fun BoardStore.time(instant: Instant): String =
    instant.atZone(venueTime.zone).format(timeLabel)

/**
 * Plain-function twin of the extension above, called by Timeline. On the JVM both compile to a
 * static time(BoardStore, Instant), so this one needs a different JVM name to avoid a signature
 * clash.
 */
@JvmName("timeOf")
fun time(store: BoardStore, instant: Instant): String = store.time(instant)

/**
 * The reservations belonging to one section in a given zone.
 *
 * The zone filter applies only when a zone is chosen and the venue has more
 * than one zone. A reservation then stays when its zone matches, when one of
 * its tables lies in the zone, or when it has no tables and a zone the plan
 * doesn't know.
 */
fun Snapshot.reservationsFor(section: Section, zoneId: String?, now: Instant): List<Reservation> {
    // Counts distinct zone ids, so a plan that repeats one id still counts as single-zone, and the
    // zone filter is then skipped entirely.
    val multiZone = plan.zones.map { it.id }.toSet().size > 1
    // Decor items are left out so they never pull a reservation into a zone.
    val zoneTables = plan.tables.filter { !it.decor && it.zoneId == zoneId }.map { it.id }.toSet()

    return reservations
        .filter { r ->
            if (zoneId == null || !multiZone) return@filter true
            // Example: with zones A and B, a reservation whose zoneId is B but whose table lies in
            // A shows in A through the table match and in B through the zone match.
            r.zoneId == zoneId ||
                r.tableIds.orEmpty().any { it in zoneTables } ||
                // no tables and a zone outside the plan — shown in every zone
                (r.tableIds.isNullOrEmpty() && r.zoneId !in plan.zones.map { it.id })
        }
        .filter { r ->
            when (section) {
                // Late and Expected exclude each other through isLate, so a booking is never in
                // both; a late one also leaves Late once plannedEnd has passed.
                Section.Late -> r.isLate(now) && r.plannedEnd > now
                // Seated goes by the raw status alone, with no time check.
                Section.Seated -> r.status == "seated"
                Section.Expected -> (r.status == "requested" || r.status == "confirmed") && !r.isLate(now)
                // History takes every inactive reservation, whatever its status; any other
                // section, Waiting included, passes all zone-filtered reservations through.
                Section.ReservationHistory -> !r.active
                else -> true
            }
        }
        // Upcoming in time order, history — newest first.
        .let { if (section == Section.ReservationHistory) it.sortedByDescending { r -> r.start } else it.sortedBy { r -> r.start } }
}

/** Waiting entries of one zone; entries whose zone is not in the plan show in every zone. */
fun Snapshot.waitingFor(zoneId: String?): List<WaitEntry> {
    // Uses the same distinct-id test as reservationsFor: with one zone or a null zoneId every
    // entry in the waiting status shows, and entries with any other status never show.
    val multiZone = plan.zones.map { it.id }.toSet().size > 1
    return waiting.filter { w ->
        w.status == "waiting" && (zoneId == null || !multiZone || w.zoneId == zoneId || w.zoneId !in plan.zones.map { it.id })
    }
}

/**
 * The status shown to the host.
 *
 * A late reservation that hasn't reached its planned end shows as late;
 * otherwise the raw status maps to its label, unknown ones pass through as is.
 */
fun Reservation.hostStatus(now: Instant): String = when {
    // Checked before the raw status, so a reservation that isLate reports shows the late label
    // whatever its status until plannedEnd passes; after that it falls back to its status label.
    isLate(now) && plannedEnd > now -> Strings.LATE.get()
    else -> when (status) {
        "seated" -> Strings.SEATED.get()
        "confirmed" -> Strings.AWAITING.get()
        "requested" -> Strings.REQUESTED.get()
        "arrived" -> Strings.ARRIVED.get()
        "no_show" -> Strings.NO_SHOW.get()
        "cancelled" -> Strings.CANCELLED.get()
        "completed" -> Strings.COMPLETED.get()
        else -> status
    }
}

/**
 * Whole minutes since addedAt by the device clock, not the board's clock position. toMinutes
 * truncates, so 119 seconds read as 1, and an addedAt in the future reads 0 instead of a negative
 * number.
 */
val WaitEntry.waitingMinutes: Int
    get() = java.time.Duration.between(addedAt, Instant.now()).toMinutes().toInt().coerceAtLeast(0)

/** Minutes as a short estimate: under an hour as minutes, from an hour on as hours (and minutes). */
fun formatEta(minutes: Int): String =
    when {
        // Examples: 45 goes to the minutes form; 120 has no remainder and goes to the hours form
        // with 2; 135 goes to the combined form, which receives the full 135 rather than hours and
        // minutes split.
        minutes < 60 -> Strings.formatEtaMinutes(minutes)
        minutes % 60 == 0 -> Strings.formatEtaHours(minutes / 60)
        else -> Strings.formatEtaHoursMinutes(minutes)
    }

@Composable
private fun BoardTimeStrip(store: BoardStore, onPick: (Instant?) -> Unit) {
    // Starts from the venue day's opening instant. A historical day uses clockPosition when it is
    // set, while a live day uses store.now, so there the strip follows the real clock even after a
    // slot is picked.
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
        // Passes null, which the board stores as clockPosition to return to live time.
        TextButton(onClick = { onPick(null) }) {
            Text("Сейчас · ${store.time(store.now)}", fontWeight = FontWeight.SemiBold)
        }
        // 18 slots of 15 minutes, starting two hours before the aligned time
        for (i in 0 until 18) {
            // Offsets run from -120 to +135 minutes, so with aligned at 19:00 the slots are 17:00
            // through 21:15, and i = 8 is the aligned slot drawn in the stronger color.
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
    // Nothing is drawn when there are no items and no add action; the board passes no onAdd, so
    // its empty call and order strips disappear.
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
        // The title appears only next to items, so a strip kept alive by onAdd shows just the plus
        // button.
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

/**
 * These MutableState extensions are read or read-write aliases for value and add no state of their
 * own; several share a receiver type, so the choice between them only changes the name at the call
 * site.
 */
private val MutableState<String>.selectedId: String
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
internal fun BoardStore.dropOn(
    snap: Snapshot,
    scope: kotlinx.coroutines.CoroutineScope,
    hoverZone: MutableState<String?>,
    pending: MutableState<Pair<Reservation, FloorTable>?>,
    res: Reservation,
    table: FloorTable,
) {
    // The hover highlight is cleared first, so it goes away even when the drop is rejected below.
    hoverZone.value = null
    // The drop is ignored while mutation is disallowed, while the store is busy, or when the table
    // already holds this reservation; nothing is queued in those cases.
    if (!canMutate || busy || table.id in (res.tableIds ?: emptyList())) return
    // Fit is judged against all reservations in the snapshot, using the snapshot's bufferMin.
    val fit = reseatFit(res, table, snap.reservations, snap.config.bufferMin)
    // Any doubt goes to confirmation: a conflict, a swap with another reservation, or too few
    // seats (6 guests onto a 4-seat table) stores the pair for the host to confirm. Only a clean
    // fit reseats at once, with no swap.
    when {
        !fit.allowed || fit.swap != null || table.capacity < res.partySize ->
            pending.value = res to table
        else -> scope.launch { reseat(res, listOf(table), null) }
    }
}
/**
 * Opens the platform date picker on the store's current day. DatePickerDialog months are
 * zero-based, hence monthValue - 1, and the month given to the listener is zero-based as well when
 * it reaches applyPickedDate.
 */
internal fun BoardStore.pickDate(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope
) = DatePickerDialog(
    context,
    { _, y, m, d ->
        scope.launch {
            // Runs in a coroutine from the caller's scope, so the dialog callback returns at once.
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
    // Fixed 84 dp rail; every label is capped at one line, so long titles are cut short instead of
    // pushing the buttons down.
    Card(Modifier.width(84.dp).fillMaxHeight()) {
        Column(
            Modifier.fillMaxHeight().padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Text("SL", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            if (store.demo) Text("ДЕМО", color = Color(0xFFE4B55D), fontSize = 9.sp)
            // A new booking needs mutation rights and a resolved zone; HostessBoard resolves
            // zoneId to the first plan zone, so it is null only when the plan has no zones.
            Button(onCreate, enabled = store.canMutate && zoneId != null){ Text("＋ Бронь", fontSize = 11.sp, maxLines = 1) }
            for (s in Section.rail) {
                // Counts reuse the board filters for the current zone and store.now, so a badge
                // equals what waitingFor or reservationsFor return for that section; a count of
                // zero hides the number.
                val n =
                    if (s == Section.Waiting) store.snapshot.waitingFor(zoneId).size
                    else store.snapshot.reservationsFor(s, zoneId, store.now).size
                TextButton({onPanel(s)}) {
                    Text("${s.icon} ${s.title}${if (n > 0) " $n" else ""}", fontSize = 10.sp, maxLines = 1)
                }
            }
            // The weight pushes the theme and exit buttons to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            TextButton(onTheme){
                Text(if (dark) "☀ День" else "☾ Ночь", fontSize = 11.sp, maxLines = 1)
            }
            TextButton(onExit){
                Text(if (shift == null) "☰ Ещё" else "🔒 Уйти", fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}

// План зала: столы, брони и вызовы; масштаб и сдвиг — жестами.
@Composable
fun Floor(
    tables: List<FloorTable>,
    rows: List<Reservation>,
    at: Instant,
    calls: List<StItem>,
    modifier: Modifier,
    onTable: (FloorTable) -> Unit,
    onTableAction: ((TableAction, FloorFan) -> Unit)? = null,
    colors: Map<String, Color> = emptyMap(),
    selectedIds: Set<String> = emptySet(),
    onDrop: ((Reservation, FloorTable) -> Unit)? = null,
) {
    // The open fan for a table, if any; while it is set the transformable below is disabled, so
    // gestures reach the fan instead of panning or zooming the plan.
    val tableFan = remember { mutableStateOf<FloorFan?>(null) }
    // Keyed on the table id list, so switching zones or changing the plan starts a fresh
    // coordinates map and also resets scale and offset below.
    val tableBoxes = remember(tables.map { it.id }) { mutableMapOf<String, LayoutCoordinates>() }
    val floorBox = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val scale = remember(tables.map { it.id }) { mutableStateOf(1f) }
    val offset = remember(tables.map { it.id }) { mutableStateOf(Offset.Zero) }
    // Zoom multiplies and is clamped to 0.7–4, so two 3× pinches from 1 end at 4, not 9. Pan
    // accumulates without bounds, and rotation is ignored.
    val transformState = rememberTransformableState { zoom, pan, _ -> scale.value = (scale.value * zoom).coerceIn(0.7f, 4f); offset.value += pan }
    // minOf and maxOf throw on an empty list, so Floor requires at least one table; HostessBoard
    // only reaches it when the zone has tables.
    val minx = tables.minOf { it.x }; val miny = tables.minOf { it.y }
    // Any rotation that isn't a multiple of 180 degrees swaps w and h. Example: x = 100, w = 60, h
    // = 40 and rot = 90 give a right edge of 140, while rot = 0 would give 160.
    val worldW = tables.maxOf { it.x + if (it.rot.toInt() % 180 == 0) it.w else it.h } - minx
    val worldH = tables.maxOf { it.y + if (it.rot.toInt() % 180 == 0) it.h else it.w } - miny
    BoxWithConstraints(modifier.clipToBounds().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
        .drawBehind { // фоновая сетка с шагом 30dp
            // The grid is drawn in the box's own pixels behind the content, so it neither scales
            // nor pans with the plan.
            val s = 30.dp.toPx(); val c = Color(0xFF85878F).copy(alpha = 0.11f)
            var x = 0f; while (x < size.width) { drawLine(c, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx()); x += s }
            var y = 0f; while (y < size.height) { drawLine(c, Offset(0f, y), Offset(size.width, y), 1.dp.toPx()); y += s }
        }
        .onGloballyPositioned { floorBox.value = it }
        .transformable(
            transformState,
            enabled = tableFan.value == null,
        )) {
        // FloorBoxContent returns a content lambda that is invoked with this box scope; it
        // receives the plan size and origin together with the shared scale, offset, fan and
        // coordinate holders.
        FloorBoxContent(worldW, worldH, scale, offset, tables, rows, selectedIds, at, colors, minx, miny,
            onTableAction, onTable, tableBoxes, onDrop, floorBox, tableFan, calls)(this)
        // кнопка сброса масштаба — в правом нижнем углу
        Row(Modifier.align(Alignment.BottomEnd).padding(10.dp)) {
            // Reset returns to the fitted plan and clears the pan.
            IconButton(onClick = { scale.value = 1f; offset.value = Offset.Zero }) {
                Text("⟲", style = MaterialTheme.typography.titleLarge) }
        }
    }
}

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
    // The day runs from the venue's opening instant to the next day's opening instant, so its
    // length comes from venueTime and need not be 24 hours.
    val start = store.venueTime.start(store.day)
    val end = store.venueTime.start(store.day.plusDays(1))
    val rowHeight = 58.dp
    val hourWidth = 112.dp
    val quarterWidth = hourWidth / 4
    // Example: a 24-hour day gives 96 quarters and 24 hour labels, while a 90-quarter day still
    // gets 23 labels because adding 3 before dividing by 4 rounds up.
    val quarterCount = (Duration.between(start, end).toMinutes() / 15).toInt()
    val hourCount = (quarterCount + 3) / 4
    // The header, the rows and the block offsets all use hourWidth per hour, which is four
    // quarterWidths, so blocks line up with the cells beneath them.
    val timelineWidth = quarterWidth * quarterCount
    val verticalScroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    val density = LocalDensity.current

    // Scroll so that the current time, minus half an hour, is at the left edge once the width is known.
    LaunchedEffect(start, store.clockPosition) {
        val reference = store.clockPosition ?: store.now
        val offsetMinutes = Duration.between(start, reference).toMinutes()
        // Example: a reference at 19:10 after a 00:00 start is 1150 minutes; minus 30 gives 1120,
        // and 1120/60 × 112 dp ≈ 2091 dp before conversion to pixels. A reference less than 30
        // minutes in is clamped to 0.
        val targetPx = with(density) { (hourWidth * (max(offsetMinutes - 30, 0L) / 60f)).roundToPx() }
        // Suspends until layout gives the scroll a positive maximum, then clamps the target so a
        // late reference stops at the right end.
        val maxPx = snapshotFlow { horizontalScroll.maxValue }.first { it > 0 }
        horizontalScroll.scrollTo(min(targetPx, maxPx))
    }

    // The name column and the grid share one vertical scroll, so table names stay beside their
    // rows while only the grid scrolls sideways.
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
            // 36 dp matches the hour header on the right, which keeps the first table row level on
            // both sides.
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
                    Row(
                        Modifier.matchParentSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(quarterCount) { quarter ->
                            val cell = start.plusSeconds(quarter * 900L)
                            // A cell takes clicks only with mutation rights and, outside editable
                            // mode, only until its quarter has ended: at 18:50 the 18:45 cell
                            // still works and the 18:30 cell doesn't.
                            val clickable = if (store.canMutate && (editable || cell.plusSeconds(900) > store.now)) {
                                Modifier
                                    .clickable { onCell(table, cell) }
                                    .semantics {
                                        // Gives screen readers the table, the time and the action
                                        // for an otherwise empty box.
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

                    // Keeps reservations on this table whose span from holdStart to actualEnd
                    // overlaps the day window and has positive length; sorting by holdStart draws
                    // later blocks on top of earlier ones.
                    val tableReservations = reservations
                        .filter {
                            (it.tableIds ?: emptyList()).contains(table.id) &&
                                it.holdStart < end &&
                                it.actualEnd > start &&
                                it.actualEnd > it.holdStart
                        }
                        .sortedBy { it.holdStart }
                    tableReservations.forEach { reservation ->
                        val left = Duration.between(start, maxOf(start, reservation.holdStart)).seconds
                        val right = Duration.between(start, minOf(end, reservation.actualEnd)).seconds
                        // The tone follows the raw status; any other status, such as completed,
                        // uses the theme outline color.
                        val tone = when (reservation.status) {
                            "requested" -> Color(0xFFFFC568)
                            "confirmed" -> Color(0xFF65B3F8)
                            "seated" -> Color(0xFF43D3A5)
                            else -> MaterialTheme.colorScheme.outline
                        }
                        // Example: with a 00:00 start, holdStart 19:30 and actualEnd 21:00 give
                        // left = 70200 s, x = 19.5 × 112 = 2184 dp and width 1.5 × 112 = 168 dp;
                        // blocks shorter than about 13 minutes are widened to 24 dp.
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

/** The board of an open shift: rail, top row, zone, time strip, staff strips, plan or timeline, and their dialogs. */
@Composable
fun HostessBoard(store: BoardStore, shift: Shift, dark: Boolean, onToggleTheme: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snapshot = store.snapshot
    // Starts empty and is replaced by a chip click; until then the resolution below falls back to
    // the first plan zone.
    val zone = remember { mutableStateOf("") }
    val section = remember { mutableStateOf(Section.Late) }
    val panelOpen = remember { mutableStateOf(false) }
    val timeline = remember { mutableStateOf(false) }
    // The table dialog is open while this holds an id found in the plan; an empty string closes
    // it.
    val tableId = remember { mutableStateOf("") }
    // The reservation dialog uses the id to select the row and the action to decide what to open
    // with; both are cleared together on close.
    val reservationId = remember { mutableStateOf<String?>(null) }
    val reservationAction = remember { mutableStateOf<TableAction?>(null) }
    // A reservation and its target table awaiting confirmation after a drop; a non-null value
    // shows the confirm dialog.
    val drop = remember { mutableStateOf<Pair<Reservation, FloorTable>?>(null) }
    val carried = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf<BookingDraft?>(null) }
    val waitForm = remember { mutableStateOf(false) }
    val item = remember { mutableStateOf<StItem?>(null) }
    // A chosen zone that is missing from the current plan falls back to the first zone, so a
    // reloaded plan never keeps a stale filter; with no zones the result is null.
    val zoneId = zone.zoneFilter.takeIf { id -> snapshot.plan.zones.any { it.id == id } } ?: snapshot.plan.zones.firstOrNull()?.id
    // Sets the section before opening, so the panel composes with the right section.
    val openPanel = { s: Section -> section.value = s; panelOpen.isOpen = true }
    val openReservation = { r: Reservation, action: TableAction? -> reservationAction.value = action; reservationId.value = r.id }
    // Reservation actions do nothing when the fan has no reservation, while table actions build a
    // draft for the fan's table, WalkIn with quickSeat. The trailing Unit makes the lambda return
    // Unit whatever the when branches yield.
    val onTableAction = { action: TableAction, fan: FloorFan ->
        val r = fan.reservation
        when (action) {
            TableAction.Seat -> r?.let { scope.launch { seatAction(store, it) } }
            TableAction.NoShow -> r?.let { scope.launch { noShowAction(store, it) } }
            TableAction.Complete -> r?.let { scope.launch { completeAction(store, it) } }
            TableAction.Extend -> r?.let { scope.launch { extendAction(store, it) } }
            TableAction.Reseat, TableAction.Call, TableAction.Card -> r?.let { openReservation(it, action) }
            TableAction.WalkIn -> draft.value = BookingDraft(fan.table.zoneId, listOf(fan.table.id), quickSeat = true)
            TableAction.Book -> draft.value = BookingDraft(fan.table.zoneId, listOf(fan.table.id))
            TableAction.Wait -> waitForm.value = true
            TableAction.History -> openPanel(Section.History)
        }
        Unit
    }
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The create button drafts a booking in the current zone with no table; exit runs the
        // store action in the board scope.
        BoardRail(store, shift, dark, zoneId, openPanel, { draft.value = BookingDraft(zoneId) }, onToggleTheme) {
            scope.launch { ExitStoreAction(store)() }
        }
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                ShiftInitials(shift)(this)
                TextButton({ scope.launch { GoToPreviousDay(store)() } }) { Text("‹") }
                DayLabel(store)(this)
                TextButton({ scope.launch { GoToNextDay(store)() } }) { Text("›") }
                TextButton({ scope.launch { GoToVenueToday(store)() } }) { Text("Сегодня") }
                TextButton({ PickDateAction(store, context, scope)() }) { Text("Дата") }
                ClockLabel(store)(this)
                if (store.offline) Text(" · Нет связи", color = MaterialTheme.colorScheme.error)
                // The inbox is marked seen before its panel opens.
                TextButton({ store.markInboxSeen(); openPanel(Section.Inbox) }) { UnreadBookingsLabel(store)(this) }
                TextButton({ openPanel(Section.Find) }) { SectionCountLabel(Section.Find, snapshot.reservations.size)(this) }
                TextButton({ timeline.isExpanded = !timeline.isExpanded }) { Text(if (timeline.isExpanded) "План" else "Шкала") }
                TextButton(onToggleTheme) { DarkModeIcon(dark)(this) }
            }
            // Zone chips appear only when there is a choice; a click stores the id, and zoneId
            // above resolves it.
            if (snapshot.plan.zones.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                snapshot.plan.zones.forEach { z -> FilterChip(z.id == zoneId, { zone.value = z.id }, label = { Text(z.name) }) }
            }
            // A picked slot becomes the clock position that the floor also reads; the Now button
            // passes null to return to live time.
            BoardTimeStrip(store) { store.clockPosition = it }
            val stItems = snapshot.stFloor.items.orEmpty()
            // Items split on kind: exactly "call" goes to calls and every other kind to orders;
            // both strips open the same detail dialog.
            StStrip(stItems.filter { it.kind == "call" }, "Вызовы", Color(0xFFB68DF9)) { item.value = it }
            StStrip(stItems.filter { it.kind != "call" }, "Заказы", Color(0xFF46CEBE)) { item.value = it }
            // Tapping the error line dismisses it.
            store.error?.let { TextButton(store::dismissError) { Text(it, color = MaterialTheme.colorScheme.error) } }
            store.call?.let { call ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("☎ ${call.callerPhone} ${call.label.orEmpty()} ${call.tierName.orEmpty()} ${call.note.orEmpty()}", Modifier.weight(1f))
                        // Booking from a call copies the caller's phone into the draft and marks
                        // it fromCall, then dismisses the call card.
                        TextButton({ draft.value = BookingDraft(zoneId, phone = call.callerPhone, fromCall = true); DismissCallAction(store)() }) { Text("Бронь") }
                        TextButton(DismissCallAction(store)::invoke) { Text("Скрыть") }
                    }
                }
            }
            store.bookingPopups.forEach { booking -> Card(Modifier.fillMaxWidth()) { BookingCardContent(store, booking, reservationId, reservationAction) } }
            // Unlike reservationsFor, this list keeps decor items; an empty zone shows a message,
            // which also keeps Floor from being called with no tables.
            val tables = snapshot.plan.tables.filter { it.zoneId == zoneId }
            when {
                tables.isEmpty() -> Text("В зале нет столов", Modifier.weight(1f), color = Muted)
                // The timeline gets every reservation in the snapshot and filters per table
                // itself; editable is false, so cells whose quarter has passed don't open drafts.
                timeline.isExpanded -> Timeline(store, tables, snapshot.reservations, Modifier.weight(1f),
                    { t, at -> draft.value = BookingDraft(t.zoneId, listOf(t.id), startAt = at) }, { _, r -> openReservation(r, null) }, false)
                else -> Floor(tables, snapshot.reservations, store.clockPosition ?: store.now, stItems, Modifier.weight(1f).fillMaxWidth(),
                    { tableId.value = it.id }, onTableAction, onDrop = dropOnReference(store, snapshot, scope, carried, drop))
            }
        }
    }
    // Dialogs follow the main row and show whenever their state matches data in the current
    // snapshot; an id that disappears from the snapshot hides its dialog without clearing the
    // state.
    snapshot.plan.tables.firstOrNull { it.id == tableId.selectedId }?.let { table ->
        TableDialog(table, store, snapshot.reservations.filter { table.id in it.tableIds.orEmpty() },
            snapshot.stFloor.items.orEmpty().filter { it.slpTableId == table.id }, { tableId.value = "" },
            { tableId.value = ""; openReservation(it, null) },
            { seatNow -> tableId.value = ""; draft.value = BookingDraft(table.zoneId, listOf(table.id), quickSeat = seatNow) },
            { item.value = it })
    }
    (snapshot.reservations + snapshot.inbox).firstOrNull { it.id == reservationId.value }?.let { row ->
        val close = { reservationId.value = null; reservationAction.value = null }
        // The row is looked up in reservations and inbox together. Editing closes this dialog and
        // opens a draft with original set, while rebooking opens one on the same tables carrying
        // only the guest's phone.
        ReservationDialog(store, row, reservationAction.pendingAction, close,
            { close(); draft.value = BookingDraft(row.zoneId, row.tableIds.orEmpty(), original = row) },
            { close(); draft.value = BookingDraft(row.zoneId, row.tableIds.orEmpty(), phone = row.guestPhone.orEmpty()) })
    }
    drop.pendingDrop?.let { (r, table) ->
        val fit = reseatFit(r, table, snapshot.reservations, snapshot.config.bufferMin)
        // Fit is recomputed from the current snapshot on each composition, so the warnings and the
        // enabled state follow new data; the pair is cleared only when reseat returns true, so a
        // failure keeps the dialog open with the store error shown.
        AlertDialog(
            onDismissRequest = { drop.value = null },
            confirmButton = {
                TextButton({ scope.launch { if (store.reseat(r, listOf(table), fit.swap)) drop.value = null } },
                    enabled = fit.allowed && store.canMutate && !store.busy) { ReservationDialogSwapLabel(fit.swap) }
            },
            dismissButton = { TextButton({ drop.value = null }) { Text("Отмена") } },
            title = { Text("${r.name} → стол ${table.label}") },
            text = {
                Column {
                    if (!fit.allowed) Text("Стол занят в это время")
                    fit.swap?.let { Text("Поменять местами с ${it.name}") }
                    if (table.capacity < r.partySize) Text("Мест ${table.capacity}, гостей ${r.partySize}")
                    store.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    // Closing the booking dialog clears the draft, whichever button created it.
    draft.bookingDraft?.let { BookingDialog(store, it) { draft.value = null } }
    if (panelOpen.isOpen) {
        // The panel gets the zone object for the resolved id, which is null when the plan has no
        // zones.
        BoardPanel(section.currentSection, store, snapshot, snapshot.plan.zones.firstOrNull { it.id == zoneId }, { panelOpen.isOpen = false },
            { openReservation(it, null) }, { waitForm.isDialogShown = true }, { item.value = it })
    }
    // An empty string is passed when no zone resolves.
    if (waitForm.isDialogShown) WaitForm(store, zoneId.orEmpty()) { waitForm.isDialogShown = false }
    item.selectedItem?.let { st ->
        AlertDialog(
            onDismissRequest = { item.value = null },
            confirmButton = { TextButton({ item.value = null }) { Text("Закрыть") } },
            title = { Text("${st.table} · ${st.title}") },
            text = {
                Column {
                    Text(st.statusTitle)
                    // Each line shows name and quantity, with the comment appended only when one
                    // is present.
                    st.lines.orEmpty().forEach { Text("${it.name} × ${it.qty}" + it.comment?.let { c -> " · $c" }.orEmpty()) }
                }
            },
        )
    }
}
