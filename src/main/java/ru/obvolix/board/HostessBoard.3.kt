package ru.obvolix.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import kotlin.collections.emptyMap
import kotlin.collections.emptySet
import kotlin.ranges.coerceIn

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
    onReservation: ((Reservation, FloorTable?) -> Unit)? = null,
    tags: Set<String> = emptySet(),
    colors: Map<String, Color> = emptyMap(),
) {
    var tableFan by remember { mutableStateOf<FloorFan?>(null) }
    val tableCount = remember(tables.map { it.id }) { mutableMapOf<String, Int>() }
    var floorBox by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Scale and offset reset whenever the set of table ids changes, because their keys are the id
    // list.
    var scale by remember(tables.map { it.id }) { mutableStateOf(1f) }
    var offset by remember(tables.map { it.id }) { mutableStateOf(Offset.Zero) }
    // Each gesture multiplies the scale and clamps it to 0.7..4, so a pinch of 2x at scale 3 stops
    // at 4. Pan accumulates without bounds.
    val transformState = rememberTransformableState { zoom, pan, _ -> scale = (scale * zoom).coerceIn(0.7f, 4f); offset += pan }
    val minx = tables.minOf { it.x }; val miny = tables.minOf { it.y }
    // Extent along x uses w when the rotation is a multiple of 180 degrees and h otherwise, so a
    // table at 90 or 270 takes its height as width. Only whole-degree multiples of 90 are handled
    // this way; minOf and maxOf throw on an empty table list.
    val worldW = tables.maxOf { it.x + if (it.rot.toInt() % 180 == 0) it.w else it.h } - minx
    val worldH = tables.maxOf { it.y + if (it.rot.toInt() % 180 == 0) it.h else it.w } - miny
    BoxWithConstraints(modifier.clipToBounds().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
        .drawBehind { // фоновая сетка с шагом 30dp
            val s = 30.dp.toPx(); val c = Color(0xFF85878F).copy(alpha = 0.11f)
            var x = 0f; while (x < size.width) { drawLine(c, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx()); x += s }
            var y = 0f; while (y < size.height) { drawLine(c, Offset(0f, y), Offset(size.width, y), 1.dp.toPx()); y += s }
        }
        .onGloballyPositioned { floorBox = it }
        .transformable(
            transformState,
            enabled = tableFan == null,
        )) {
        // This centres the world in the box. For a box 400px wide, a world 200dp wide at density 1
        // and scale 1, it shifts by 200 - 100 = 100px before adding the user offset.
        Box(Modifier.graphicsLayer {            translationX = offset.x + maxWidth.toPx() / 2f - worldW.dp.toPx() * scale / 2f
            translationY = offset.y + maxHeight.toPx() / 2f - worldH.dp.toPx() * scale / 2f
            scaleX = scale; scaleY = scale
        }) {            for (tbl in tables) {
                // A table counts as a blocker only when it has no entry in tableCount and some
                // counted table's cellsFootprint is exactly the set holding this id. Blockers get
                // no click handler and no label.
                val blocker = tbl.id !in tableCount.keys &&
                    tables.any { it.id in tableCount.keys && cellsFootprint(it) == setOf(tbl.id) }
                // The reservation's table field is trimmed, upper-cased and cut at the first '+',
                // so "a1+a2" matches table A1. Only the first matching row is used.
                val seated = rows.firstOrNull { it.table?.trim()?.uppercase()?.substringBefore('+') == tbl.id }
                val occ = tableCount[tbl.id] != null && seated != null
                // Colour priority runs from a hostess call, to occupied, to blocker, to free. A
                // call wins even on an occupied table.
                val base = when {
                    tbl.id in calls.mapNotNull { it.hostessTable } -> Color(0xFF2065D1)
                    occ -> Color(0xFF2E7D32); blocker -> Color(0xFF616161); else -> Color(0xFFC62828)
                }
                Box(Modifier
                    .offset { IntOffset((tbl.x - minx).dp.roundToPx(), (tbl.y - miny).dp.roundToPx()) }
                    .size(tbl.w.dp, tbl.h.dp).rotate(tbl.rot.toFloat())
                    .clip(if (tbl.shape == "rect" || tbl.shape == "counter") RoundedCornerShape(10.dp) else RoundedCornerShape(50))
                    .background(base)
                    .then(when {
                        // With a fan handler and a seated guest, a tap opens the action fan and
                        // reports Act at once. The fan is stored first so the callback and the
                        // dialog see the same instance.
                        onTableAction != null && seated != null ->
                            Modifier.pointerInput(tbl.id) { detectTapGestures(onTap = {
                                tableFan = FloorFan(tbl)
                                onTableAction(TableAction.Act, tableFan!!)
                            }) }
                        blocker -> Modifier
                        else -> Modifier.clickable { onTable(tbl) }
                    })
                    .border(2.dp, Color(0xFFEEBD4B), shape = if (tbl.shape == "rect" || tbl.shape == "counter") RoundedCornerShape(10.dp) else RoundedCornerShape(50))
                    , contentAlignment = Alignment.Center) {
                    if (!blocker) {
                        // The label shows the first two words of the guest name. A blank name
                        // shows "занят", and a free table shows its id.
                        val cookName = seated?.guest?.split(" ")?.take(2)?.joinToString(" ")?.ifBlank { "занят" } ?: tbl.id
                        Text(cookName, color = Color.White, style = MaterialTheme.typography.labelMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.rotate(-tbl.rot.toFloat()))
                    }
                }
            }
            for (r in rows) {
                // This uses the same normalisation as the seated lookup. An empty table string
                // gives no anchor, and the reservation is skipped.
                val anchorId = r.table?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }?.substringBefore('+')
                val a = tables.firstOrNull { it.id == anchorId } ?: continue
                // The marker is skipped when coverCenter returns null.
                val center = coverCenter(r, a, tables) ?: continue
                val color = colors[r.tag] ?: Color(0xFF2065D1)
                val done = r.status == "visited" || r.status == "cancelled"
                Box(Modifier
                    .offset { IntOffset((center.x - minx).dp.roundToPx(), (center.y - miny).dp.roundToPx() - 22.dp.roundToPx()) }
                    .size(0.dp)
                    .then(if (onReservation != null)
                        Modifier.pointerInput(r.id, a) {
                            detectTapGestures(onTap = { onReservation(r, a) }) }
                    else Modifier),
                    contentAlignment = Alignment.Center) {
                    Canvas(Modifier.size(14.dp)) {
                        drawCircle(if (done) color else color, radius = 2.5f.dp.toPx())
                        drawCircle(Color.White.copy(alpha = 0.95f), radius = 2.5f.dp.toPx(), style = Stroke(1.2.dp.toPx()))
                        // галка — пришедшая, черта — отменённая
                        if (r.status == "visited") {
                            val p = Path().apply { moveTo(4.5f.dp.toPx(), 7.5f.dp.toPx()); lineTo(6.5f.dp.toPx(), 9.5f.dp.toPx()); lineTo(10.dp.toPx(), 5.5f.dp.toPx()) }
                            drawPath(p, Color.White, style = Stroke(1.6f.dp.toPx()))
                        } else if (r.status == "cancelled") {
                            drawLine(Color.White, Offset(4.dp.toPx(), 7.dp.toPx()), Offset(10.dp.toPx(), 7.dp.toPx()), 1.6f.dp.toPx())
                        }
                    }
                }
                // The label falls back to the phone when the name is blank or absent. It is empty
                // only when both are missing, and then no label is drawn.
                val nm = r.guest?.split(" ")?.take(2)?.joinToString(" ")?.ifBlank { r.phone ?: "" } ?: (r.phone ?: "")
                if (nm.isNotEmpty()) {
                    val labelW = 120.dp
                    // подпись над меткой — во всю ширину с центром на ней;
                    // у левого края — компактно справа снизу от точки
                    val off = if (center.x < 60) IntOffset((center.x - minx).dp.roundToPx() - 10.dp.roundToPx(), (center.y - miny).dp.roundToPx() + 10.dp.roundToPx())
                              else IntOffset((center.x - minx - 60).dp.roundToPx(), (center.y - miny - 46).dp.roundToPx())
                    Text(nm, color = Color.White, style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        modifier = Modifier.width(labelW).offset { off }
                            .background(Color(0x99000000), RoundedCornerShape(6.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        textAlign = if (center.x < 60) TextAlign.Start else TextAlign.Center)
                }
            }
        }
        // кнопка сброса масштаба — в правом нижнем углу
        Row(Modifier.align(Alignment.BottomEnd).padding(10.dp)) {
            // Reset sets the scale returned by fitScale and clears the pan.
            IconButton(onClick = { scale = fitScale(worldW, worldH); offset = Offset.Zero }) {
                Text("⟲", style = MaterialTheme.typography.titleLarge) }
        }
        tableFan?.let { fan ->
            val content: @Composable BoxScope.() -> Unit = {
                FloorActionFan(fan, modifier = Modifier.align(Alignment.Center)) { action ->
                    onTableAction?.invoke(action, fan)
                    // Any chosen action closes the fan. Dismissing the dialog also clears it
                    // without calling the handler.
                    tableFan = null
                }
            }
            Dialog(onDismissRequest = { tableFan = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
                // On desktop the dialog wraps its content. Elsewhere it fills 94% of the window.
                if (platformDesktop) Box(Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) { content() }
                else Box(Modifier.fillMaxSize(0.94f).background(Color.White, RoundedCornerShape(16.dp)).padding(12.dp)) { content() }
            }
        }
    }
}
