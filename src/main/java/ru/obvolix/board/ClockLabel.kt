package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ClockLabel(private val store: BoardStore) {
    @Composable operator fun invoke(rowScope: RowScope) {
        // A set clock position overrides the live time; null falls back to now.
        val cp = store.clockPosition ?: store.now
        Text(text = time(store, cp))
    }
}
