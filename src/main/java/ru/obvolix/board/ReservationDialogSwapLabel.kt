/*
 * Action label: "Пересадить" when swap is null, "Обменять" when another reservation is given to
 * swap with.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReservationDialogSwapLabel(swap: Reservation?) {
    Text(if (swap == null) "Пересадить" else "Обменять")
}
