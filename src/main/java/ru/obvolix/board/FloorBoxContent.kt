/*
 * Draws a zoomable, pannable floor plan of tables for one instant, with each table tinted by
 * reservation status and labelled with its current or upcoming guest and open calls.
 * FloorBoxContent carries the inputs and shared mutable state, and its invoke extension lays out
 * every table inside the given constraints. Each table records its layout coordinates in the
 * shared locations map. dropOn later reads that map to find which table a dragged reservation was
 * released over. The fan state is both set by tile gestures and drawn as an overlay on top of the
 * plan.
 */
package ru.obvolix.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.Instant

/**
 * Plan extents arrive as width and height, with minX and minY as the origin in table units. zoom,
 * pan, fan, frame and locations are mutable state shared between rendering and gesture handling.
 */
internal class FloorBoxContent(
    val width: Double,
    val height: Double,
    val zoom: MutableState<Float>,
    val pan: MutableState<Offset>,
    val tables: List<FloorTable>,
    val rows: List<Reservation>,
    val selection: Set<String>,
    val at: Instant,
    val carryFits: Map<String, Color>,
    val minX: Double,
    val minY: Double,
    val onAction: ((TableAction, FloorFan) -> Unit)?,
    val onTable: (FloorTable) -> Unit,
    val locations: MutableMap<String, LayoutCoordinates>,
    val onDrop: ((Reservation, FloorTable) -> Unit)?,
    val frame: MutableState<LayoutCoordinates?>,
    val fan: MutableState<FloorFan?>,
    val calls: List<StItem>,
)

/**
 * Table units are fitted to the available space with a 32 dp total margin and centred. For
 * example, a 400×100 plan in a 432×332 box gets scale min(400/400, 300/100) = 1 and a horizontal
 * offset of 16 dp.
 */
@Composable
internal operator fun FloorBoxContent.invoke(constraints: BoxWithConstraintsScope) {
    val cw = constraints.maxWidth.value
    val ch = constraints.maxHeight.value
    /**
     * A zero-sized plan is treated as 1 so the division stays finite, and the scale never drops
     * below 0.1.
     */
    val scale = minOf((cw - 32) / width.coerceAtLeast(1.0), (ch - 32) / height.coerceAtLeast(1.0)).coerceAtLeast(0.1)
    /**
     * User zoom and pan apply on top of the fit scale.
     */
    Box(Modifier.fillMaxSize().graphicsLayer { scaleX = zoom.value; scaleY = zoom.value; translationX = pan.value.x; translationY = pan.value.y }) {
        tables.forEach { t ->
            // A table turned sideways occupies a footprint with width and height swapped
            val swap = t.rot.toInt() % 180 != 0
            val bw = if (swap) t.h else t.w; val bh = if (swap) t.w else t.h
            val tableRows = rows.filter { (it.tableIds ?: emptyList()).contains(t.id) }
            // A table can show at most one reservation: the one held now, otherwise the earliest
            // active one starting within the next two hours.
            val current = tableRows.firstOrNull { it.heldAt(at) }
            val next = tableRows.filter { it.active && it.holdStart > at && it.holdStart <= at.plusSeconds(2 * 3600L) }.minByOrNull { it.holdStart }
            val r = current ?: next
            val selected = selection.contains(t.id)
            // The selection colour overrides the status colour. Only the current reservation's
            // status tints the table, never the upcoming one.
            val base = if (selected) ActionSelected else when (current?.statusAt(at)) { "confirmed" -> ActionConfirmed; "seated" -> ActionSeated; "requested" -> ActionRequested; else -> MaterialTheme.colorScheme.outlineVariant }
            val shape = if (t.shape == "round" || t.shape == "fountain") CircleShape else RoundedCornerShape(10.dp)
            val fit = carryFits[t.id]
            // A colour in carryFits takes precedence for the outline. Otherwise a table with only
            // an upcoming booking gets a blue ring.
            val ring = fit ?: if (next != null && current == null) androidx.compose.ui.graphics.Color(0xFF4F93C8) else base
            val lx = ((cw - width * scale) / 2 + (t.x - minX) * scale).toFloat().dp
            val ly = ((ch - height * scale) / 2 + (t.y - minY) * scale).toFloat().dp
            val io = onAction; val dr = onDrop
            // Decor tiles take no input. With onAction present, tiles get accessibility click
            // semantics plus drag gestures whose drops go to dropOn. Otherwise a plain click calls
            // onTable.
            val tap = if (t.decor) Modifier else if (io != null) Modifier.semantics(mergeDescendants = false) { role = Role.Button; contentDescription = "Стол ${t.label}"; onClick { onTable(t); true } }.floorTileGestures(t, r, { locations[t.id] }, { frame.value }, { onTable(t) }, { fan.value = it }, io) { dropped -> dropOn(tables, dr, frame, t, locations, dropped) } else Modifier.clickable { onTable(t) }
            // The outer box has the rotated footprint, and its root coordinates are stored for
            // drop hit-testing.
            Box(Modifier.offset(lx, ly).size((bw * scale).toFloat().dp, (bh * scale).toFloat().dp).onGloballyPositioned { locations[t.id] = it }.then(tap), contentAlignment = Alignment.Center) {
                // The inner shape keeps the unrotated size and is rotated in place, so it lines up
                // with the swapped footprint.
                Box(Modifier.size((t.w * scale).toFloat().dp, (t.h * scale).toFloat().dp).graphicsLayer { rotationZ = t.rot.toFloat() }
                    .background(base.copy(alpha = if (t.decor) 0.05f else 0.18f), shape).border(2.dp, ring, shape))
                Column(Modifier.padding(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(t.label.ifBlank { if (t.shape == "bar") "БАР" else "" }, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1)
                    r?.let { res ->
                        Text("${res.name} · ${res.partySize}", color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Minutes count to plannedStart and are clamped at 0, so a late start
                        // shows 0.
                        if (next == r) Text("скоро · ${Duration.between(at, res.plannedStart).toMinutes().coerceAtLeast(0)} мин", color = ring, fontSize = 9.sp, maxLines = 1)
                    }
                    // Calls that are not hookah calls count as waiter calls, and a count is
                    // appended only when there are two or more.
                    val tableCalls = calls.filter { it.slpTableId == t.id }
                    val hookah = tableCalls.count { it.hookah }
                    val waiter = tableCalls.size - hookah
                    if (hookah > 0) Text(if (hookah == 1) "Кальян" else "Кальян · $hookah", color = ActionSelected, fontSize = 10.sp)
                    if (waiter > 0) Text(if (waiter == 1) "Ждут" else "Ждут · $waiter", color = androidx.compose.ui.graphics.Color(0xFFB68DF9), fontSize = 10.sp)
                }
            }
        }
    }
    /**
     * The fan is drawn outside the zoomed layer, so it keeps its screen size.
     */
    fan.value?.let { FloorFanView(it, cw, ch) }
}

// Moves the dragged reservation onto the table under the drop point, if any
private fun dropOn(list: List<FloorTable>, dr: ((Reservation, FloorTable) -> Unit)?, frame: MutableState<LayoutCoordinates?>, t: FloorTable, map: Map<String, LayoutCoordinates>, fan: FloorFan) {
    // Nothing happens unless the fan carries a reservation.
    val r = fan.reservation ?: return
    // fan.point is relative to the frame, so the frame's root position is added. A missing or
    // detached frame counts as origin zero.
    val point = (frame.value?.takeIf { it.isAttached }?.positionInRoot() ?: Offset.Zero) + fan.point
    // The first attached, non-decor table other than the source whose bounds contain the point
    // receives the drop. If no table matches, or dr is null, nothing is called.
    list.firstOrNull { target -> target.id != t.id && !target.decor && map[target.id]?.takeIf { it.isAttached }?.boundsInRoot()?.contains(point) == true }?.let { dr?.invoke(r, it) }
}

/**
 * Outline and tint colours for the requested, confirmed, seated and selected states.
 */
private val ActionRequested = androidx.compose.ui.graphics.Color(0xFFFFC568)
private val ActionConfirmed = androidx.compose.ui.graphics.Color(0xFF65B4F8)
private val ActionSeated = androidx.compose.ui.graphics.Color(0xFF43D3A5)
private val ActionSelected = androidx.compose.ui.graphics.Color(0xFF46CEBE)
