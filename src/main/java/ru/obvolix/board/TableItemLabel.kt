/*
 * Shows an item's title and its status title on one line, separated by a middle dot.
 */
package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TableDialogRequestLabel(item: StItem) {
    Text("${item.title} · ${item.statusTitle}")
}
