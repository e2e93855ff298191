package ru.obvolix.board

import kotlinx.serialization.Serializable

/** Правила планирования: длительность посадки, буфер, допустимая задержка задним числом и время заведения. */
@Serializable
data class BookingConfig(
    val turnTimeMin: Int = 120,
    val bufferMin: Int = 15,
    val maxBackdateMin: Int = 0,
    val venueTime: VenueTime? = null,
)
