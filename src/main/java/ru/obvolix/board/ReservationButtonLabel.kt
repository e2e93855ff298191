/*
 * Shows a title as plain text; the RowScope receiver limits it to row content.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ReservationButtonLabel(title: String) {
    Text(title)
}
