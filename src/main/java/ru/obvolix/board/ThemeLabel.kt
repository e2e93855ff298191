package ru.obvolix.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Подпись действия переключения темы: имя СЛЕДУЮЩЕЙ темы, куда попадём по нажатию. */
@Composable
fun RowScope.ThemeLabel(dark: Boolean) {
    // The label names the opposite of the current theme, so dark shows the light-theme label.
    Text(if (dark) "Светлая тема" else "Тёмная тема")
}
