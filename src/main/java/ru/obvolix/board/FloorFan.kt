package ru.obvolix.board

import androidx.compose.ui.geometry.Offset

/**
 * Веер назначения над столом: стол, бронь, точка привязки и текущая точка,
 * выбранный сектор и признак переноса гостя.
 */
data class FloorFan(
    val table: FloorTable,
    val reservation: Reservation?,
    val anchor: Offset,
    val point: Offset,
    val sector: Int?,
    val carrying: Boolean,
)
