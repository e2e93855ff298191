package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class DarkModeIcon(private val dark: Boolean) {
    @Composable operator fun invoke(rowScope: RowScope) {
        // Shows the mode a tap switches to: a sun while dark, a moon while light.
        Text(text = if (dark) "☀" else "☾", fontSize = 18.sp)
    }
}
