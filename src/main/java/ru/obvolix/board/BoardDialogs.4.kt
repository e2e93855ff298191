package ru.obvolix.board

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Half-open overlap test widened by the buffer after each end; with a 15-minute buffer, a
 * 19:00–20:00 booking blocks one starting at 20:10 but not at 20:15.
 */
private fun reseatFitOverlaps(bufferMinutes: Int, a: Reservation, b: Reservation): Boolean {
    val buffer = bufferMinutes * 60L
    return a.plannedStart < b.plannedEnd.plusSeconds(buffer) &&
        b.plannedStart < a.plannedEnd.plusSeconds(buffer)
}

internal fun reseatFit(
    row: Reservation,
    target: FloorTable,
    rows: List<Reservation>,
    buffer: Int,
): ReseatFit {
    val blockers = rows.filter {
        it.id != row.id && it.active && target.id in (it.tableIds ?: emptyList())
            && reseatFitOverlaps(buffer, row, it)
    }
    if (blockers.isEmpty()) return ReseatFit(true)
    // Two or more overlapping reservations on the target can't all be moved, so the reseat is
    // refused; only a lone blocker can be swapped.
    val blocker = blockers.singleOrNull() ?: return ReseatFit(false)
    val fromSplit = (row.tableIds ?: emptyList()).toSet()
    // A swap needs the row to hold tables to give up, and the blocker to sit on exactly the target
    // table alone; a blocker that also spans other tables would leave those half-occupied.
    if (fromSplit.isEmpty() || setOf(target.id) != (blocker.tableIds ?: emptyList()).toSet()) {
        return ReseatFit(false)
    }
    // The single blocker may swap onto the row's current tables if nobody else holds them in its time.
    val emptied = rows.none {
        it.active && it.id != row.id && it.id != blocker.id
            && (it.tableIds ?: emptyList()).any { id -> id in fromSplit }
            && reseatFitOverlaps(buffer, blocker, it)
    }
    return if (emptied) ReseatFit(true, blocker) else ReseatFit(false)
}

@Composable
private fun CallQr(phone: String, close: () -> Unit) {
    val image = remember(phone) {
        // Encoding as a tel: URI lets a scanning phone offer to dial the number directly.
        val matrix = QRCodeWriter().encode("tel:$phone", BarcodeFormat.QR_CODE, 360, 360)
        val pixels = IntArray(matrix.width * matrix.height) {
            val x = it % matrix.width
            val y = it / matrix.width
            // Set modules are opaque black and the rest opaque white, so the code reads on any
            // theme.
            if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Закрыть") } },
        title = { Text("Позвонить") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    image,
                    "QR для звонка",
                    Modifier.size(230.dp).background(Color.White),
                )
                Text(phone)
            }
        },
    )
}
