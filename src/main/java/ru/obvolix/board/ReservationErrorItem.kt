/*
 * Shows one error message in a lazy list item, drawn as text in the current Material theme's error
 * color.
 */
package ru.obvolix.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Элемент списка с текстом ошибки.
 */
internal class ReservationErrorItem(
    private val text: String,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}
