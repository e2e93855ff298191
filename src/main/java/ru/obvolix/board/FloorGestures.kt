/*
 * Turns touches on a floor-plan table tile into taps, horizontal booking swipes and a
 * press-and-hold fan of four actions, and draws that fan. floorTileGestures reads each gesture,
 * snapshots the reservation at the first touch and reports through callbacks, passing FloorFan
 * values whose anchor and point are measured from the floor's origin. fanActions, fanSector and
 * FloorFanView share one index order (0 top, 1 right, 2 bottom, 3 left), so the sector under the
 * finger picks the action at that index. onFan emits each new fan state and emits null when the
 * fan closes.
 */
package ru.obvolix.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Always yields four actions in sector order; a null reservation or an unlisted status gets the
 * walk-in set ending in History instead of Card. A sector from fanSector therefore always indexes
 * inside this list.
 */
fun fanActions(row: Reservation?): List<TableAction> = when (row?.status) {
    "requested" -> listOf(TableAction.Seat, TableAction.NoShow, TableAction.Call, TableAction.Card)
    "confirmed" -> listOf(TableAction.Seat, TableAction.NoShow, TableAction.Call, TableAction.Card)
    "seated" -> listOf(TableAction.Complete, TableAction.Extend, TableAction.Reseat, TableAction.Card)
    "completed", "cancelled" -> listOf(TableAction.WalkIn, TableAction.Book, TableAction.Wait, TableAction.Card)
    "no_show" -> listOf(TableAction.Seat, TableAction.Book, TableAction.Reseat, TableAction.Card)
    else -> listOf(TableAction.WalkIn, TableAction.Book, TableAction.Wait, TableAction.History)
}

 /** Сектор веера: 0 сверху, 1 справа, 2 снизу, 3 слева, null — центр/мёртвая зона. */
 fun fanSector(delta: Offset, deadZone: Float): Int? {
     // Inside the dead zone the finger counts as still on the centre. E.g. delta (10, -40) with
     // deadZone 34 has length about 41.2, so it passes.
     if (delta.getDistance() < deadZone) return null
     // Ties go to the vertical axis. Screen y grows downward, so negative y is the top sector: for
     // (10, -40), |y| wins and y < 0 gives 0.
     return if (abs(delta.y) >= abs(delta.x)) {
         if (delta.y < 0) 0 else 2
     } else {
         if (delta.x > 0) 1 else 3
     }
 }

@Composable
fun Modifier.floorTileGestures(
    table: FloorTable,
    reservation: Reservation?,
    tileCoordinates: () -> LayoutCoordinates?,
    floorCoordinates: () -> LayoutCoordinates?,
    onTap: () -> Unit,
    onFan: (FloorFan?) -> Unit,
    onAction: (TableAction, FloorFan) -> Unit,
    onDrop: (FloorFan) -> Unit,
): Modifier {
    // Each input is wrapped so the long-lived pointerInput coroutine, restarted only when table.id
    // changes, reads the newest values without cutting off a gesture in progress.
    val currentReservation by rememberUpdatedState(reservation)
    val currentTap by rememberUpdatedState(onTap)
    val currentFan by rememberUpdatedState(onFan)
    val currentAction by rememberUpdatedState(onAction)
    val currentDrop by rememberUpdatedState(onDrop)
    val currentTileCoordinates by rememberUpdatedState(tileCoordinates)
    val currentFloorCoordinates by rememberUpdatedState(floorCoordinates)
    return pointerInput(table.id) {
        // Maps a tile-local position into the floor's space by way of the root; if either layout
        // is missing or detached, the local point is returned unchanged.
        fun rootPoint(point: Offset): Offset {
            val tile = currentTileCoordinates()?.takeIf { it.isAttached } ?: return point
            val floor = currentFloorCoordinates()?.takeIf { it.isAttached } ?: return point
            return tile.localToRoot(point) - floor.positionInRoot()
        }

        awaitEachGesture {
            // requireUnconsumed = false lets a press start here even if another handler already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Frozen for the whole gesture, so a recomposition mid-drag cannot change which
            // actions or swipes apply.
            val reservationSnapshot = currentReservation
            // A booking that can be swiped keeps its moves from the plan's pan.
            val swipeable = reservationSnapshot?.status in setOf("requested", "confirmed")
            var last = down.position
            var pushed = false
            var released = false
            // null means the finger was held long enough to open the fan
            val held = withTimeoutOrNull(360) {
                while (true) {
                    val move = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull { it.id == down.id } ?: break
                    last = move.position
                    if (!move.pressed) {
                        released = true
                        break
                    }
                    if ((last - down.position).getDistance() > viewConfiguration.touchSlop) {
                        pushed = true
                        if (swipeable) move.consume()
                        break
                    }
                    // Another handler took the event, so this gesture gives up; being neither
                    // released nor pushed, it ends below without a tap.
                    if (move.isConsumed) break
                }
                false
            }
            if (held != null) {
                // A release within touch slop before the timeout counts as a tap.
                if (released && (last - down.position).getDistance() < viewConfiguration.touchSlop) {
                    currentTap()
                }
                // A tap or a gesture consumed elsewhere stops here; only a drag past slop is
                // tracked on to its release.
                if (!pushed) return@awaitEachGesture
                while (true) {
                    val move = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    last = move.position
                    if (swipeable) move.consume()
                    if (!move.pressed) break
                }
                // A swipe needs at least 55 dp horizontally and more than 1.4 times as much width
                // as height. E.g. dx 80 dp, dy 40 dp passes (80 > 56); rightward seats the guest,
                // leftward marks a no-show. Drags that fail these tests send nothing.
                val delta = last - down.position
                if (reservationSnapshot?.status in setOf("requested", "confirmed") &&
                    abs(delta.x) >= 55.dp.toPx() &&
                    abs(delta.x) > abs(delta.y) * 1.4
                ) {
                    val action = if (delta.x > 0f) TableAction.Seat else TableAction.NoShow
                    currentAction(
                        action,
                        FloorFan(
                            table = table,
                            reservation = reservationSnapshot,
                            anchor = rootPoint(down.position),
                            point = rootPoint(last),
                            sector = null,
                            carrying = false,
                        ),
                    )
                }
                return@awaitEachGesture
            }
            // Reaching here means the press outlasted the timeout; the fan centres on where the
            // finger first went down, in floor coordinates.
            val anchor = rootPoint(down.position)
            val actions = fanActions(reservationSnapshot)
            var fan = FloorFan(
                table = table,
                reservation = reservationSnapshot,
                anchor = anchor,
                point = anchor,
                sector = null,
                carrying = false,
            )
            currentFan(fan)
            try {
                while (true) {
                    val move = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    val point = rootPoint(move.position)
                    val delta = point - anchor
                    // 34 dp around the anchor is the dead zone, where no sector is chosen.
                    val sector = fanSector(delta, 34.dp.toPx())
                    // Carrying latches: once the finger goes past 116 dp into the sector holding
                    // Reseat, it stays on even if the finger comes back toward the centre.
                    val carrying = fan.carrying ||
                        sector != null &&
                        actions[sector] == TableAction.Reseat &&
                        delta.getDistance() > 116.dp.toPx()
                    fan = fan.copy(point = point, sector = sector, carrying = carrying)
                    // On release a carried fan is dropped, a chosen sector fires its action, and a
                    // release in the dead zone does nothing.
                    if (!move.pressed) {
                        move.consume()
                        if (carrying) {
                            currentDrop(fan)
                        } else if (sector != null) {
                            currentAction(actions[sector], fan)
                        }
                        break
                    }
                    move.consume()
                    currentFan(fan)
                }
            } finally {
                // Clears the fan however the loop ends, including cancellation or the pointer
                // disappearing.
                currentFan(null)
            }
        }
    }
 }

@Composable
fun FloorFanView(fan: FloorFan, width: Float, height: Float) {
    val density = LocalDensity.current
    // Converts a pixel centre into a dp offset for a box's top-left corner, clamped so the box
    // slides inside the area instead of overflowing. coerceAtLeast keeps the range valid when the
    // box is larger than the area. E.g. 30 px at density 2 is 15 dp, minus half size 45 gives -30,
    // clamped to 0.
    fun horizontalOffset(px: Float, halfSize: Float): Dp =
        (px / density.density - halfSize)
            .coerceIn(0f, (width - 2 * halfSize).coerceAtLeast(0f))
            .dp

    fun verticalOffset(px: Float, halfSize: Float): Dp =
        (px / density.density - halfSize)
            .coerceIn(0f, (height - 2 * halfSize).coerceAtLeast(0f))
            .dp

    val scheme = MaterialTheme.colorScheme
    val actions = fanActions(fan.reservation)
    // While carrying, only the guest's name is drawn, lifted 22 dp above the finger, in place of
    // the fan.
    if (fan.carrying) {
        Text(
            fan.reservation?.name.orEmpty(),
            modifier = Modifier
                .offset(horizontalOffset(fan.point.x, 50f), verticalOffset(fan.point.y - 22 * density.density, 18f))
                .background(scheme.primary, RoundedCornerShape(8.dp))
                .padding(8.dp),
            color = scheme.onPrimary,
        )
        return
    }
    // 83 dp in pixels, from the anchor to each button centre. The directions follow sector order,
    // so each index matches fanSector.
    val radius = 83 * density.density
    val directions = listOf(Offset(0f, -radius), Offset(radius, 0f), Offset(0f, radius), Offset(-radius, 0f))
    actions.forEachIndexed { index, action ->
        val point = fan.anchor + directions[index]
        val selected = fan.sector == index
        // Each 90 by 54 dp button is centred on its direction point using half sizes 45 and 27;
        // the button whose index equals the current sector is highlighted.
        Box(
            modifier = Modifier
                .offset(
                    horizontalOffset(point.x, 45f),
                    verticalOffset(point.y, 27f),
                )
                .size(90.dp, 54.dp)
                .background(if (selected) scheme.primary else scheme.surfaceVariant, RoundedCornerShape(12.dp))
                .border(1.dp, scheme.primary, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "${action.glyph}\n${action.title}",
                color = if (selected) scheme.onPrimary else scheme.onSurface,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
    // The 32 dp circle marks the anchor, where releasing inside the dead zone triggers nothing.
    Box(
        modifier = Modifier
            .offset(horizontalOffset(fan.anchor.x, 16f), verticalOffset(fan.anchor.y, 16f))
            .size(32.dp)
            .background(scheme.surface, CircleShape)
            .border(1.dp, scheme.outline, CircleShape),
        contentAlignment = Alignment.Center,
    ) { Text("×", color = scheme.onSurface) }
 }
