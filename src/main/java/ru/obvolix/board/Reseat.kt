package ru.obvolix.board

import kotlinx.serialization.Serializable

/** Тело мутации пересадки: куда пересадить бронь. */
@Serializable
data class Reseat(
    val tableIds: List<String>,
    val zoneId: String,
    val expectedVersion: Int,
    /** id встречной брони при свопе, либо null. */
    val swapWithId: String?,
    val swapExpectedVersion: Int?,
)
