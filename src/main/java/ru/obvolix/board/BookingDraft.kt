package ru.obvolix.board

import java.time.Instant

/** Черновик бронирования; original задан при изменении существующей брони. */
data class BookingDraft(
    val zoneId: String?,
    val tableIds: List<String> = emptyList(),
    val original: Reservation? = null,
    val phone: String = "",
    val fromCall: Boolean = false,
    val quickSeat: Boolean = false,
    val startAt: Instant? = null,
)
