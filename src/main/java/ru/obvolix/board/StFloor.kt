/*
 * Serializable holder of a live flag plus item and history lists, which are null unless given.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class StFloor(val live: Boolean = false, val items: List<StItem>? = null,
                   val history: List<StItem>? = null)
