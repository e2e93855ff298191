package ru.obvolix.board

import kotlinx.serialization.Serializable

/** A table (or a decorative element) placed on the floor plan. */
@Serializable
data class FloorTable(
    val id: String,
    val zoneId: String = "",
    val label: String = "",
    val capacity: Int = 0,
    val shape: String = "square",
    val decor: Boolean = false,
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 60.0,
    val h: Double = 60.0,
    val rot: Double = 0.0,
)
