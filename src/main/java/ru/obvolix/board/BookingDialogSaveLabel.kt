/*
 * Picks the primary button label: "Забронировать" when no existing reservation is given,
 * "Сохранить" when one is.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BookingDialogSaveLabel(original: Reservation?) {
    Text(if (original == null) "Забронировать" else "Сохранить")
}
