/*
 * A serializable floor layout made of zones and tables.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so input lacking either key still decodes.
 */
@Serializable
data class FloorPlan(
    val zones: List<Zone> = emptyList(),
    val tables: List<FloorTable> = emptyList(),
)
