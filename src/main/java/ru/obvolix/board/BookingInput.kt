package ru.obvolix.board

import kotlinx.serialization.Serializable

/**
 * Serializable: properties with defaults may be absent from input; occasion then becomes empty,
 * the nullable fields null.
 */
@Serializable
data class BookingInput(
    val zoneId: String,
    val tableIds: List<String>,
    val partySize: Int,
    val start: String,
    val durationMin: Int,
    val comment: String,
    val occasion: String = "",
    val phone: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    /** The existing guest picked in search; the server keeps that guest's own phone. */
    val guestId: String? = null,
    val source: String? = null,
    val expectedVersion: Int? = null,
)
