package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class ShiftInitials(private val shift: Shift) {
    @Composable operator fun invoke(rowScope: RowScope){
        // Takes the first letter of up to two words; "Anna Maria Ivanova" gives "AM", and empty
        // words add nothing.
        val initials = shift.displayName.split(" ").take(2).mapNotNull { it.firstOrNull() }.joinToString("")
        Text(
            text = initials,
            fontWeight = FontWeight.Bold,
        )
    }
}
