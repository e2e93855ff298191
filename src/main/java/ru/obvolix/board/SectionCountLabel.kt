package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class SectionCountLabel(private val section: Section, private val count: Int) {
    @Composable operator fun invoke(rowScope: RowScope) {
        // Title and count sit on two lines, centred, so narrow section tabs stay readable at 10sp.
        Text(text = "${section.title}\n$count", fontSize = 10.sp, textAlign = TextAlign.Center)
    }
}
