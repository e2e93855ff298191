/*
 * Text button whose content is BookingDialogTableIdsContent built from the ids state; tapping it
 * only sets the open state to false.
 */
package ru.obvolix.board

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun BookingDialogTablesButton(
    open: MutableState<Boolean>,
    ids: MutableState<Set<String>>,
) {
    TextButton(onClick = { open.value = false }) { BookingDialogTableIdsContent(ids) }
}
