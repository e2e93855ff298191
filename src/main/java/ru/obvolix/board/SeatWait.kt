/*
 * Serializable pairing of zone id, table ids, minute count and seatNow flag.
 */
package ru.obvolix.board

import kotlinx.serialization.Serializable

@Serializable
data class SeatWait(val zoneId: String, val tableIds: List<String>, val durationMin: Int, val seatNow: Boolean)
