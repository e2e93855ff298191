package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class DayLabel(private val store: BoardStore) {
    @Composable operator fun invoke(rowScope: RowScope){
        Text(
            text = store.day.format(dateLabel),
        )
    }
}
